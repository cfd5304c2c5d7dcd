package com.garnevel.core.liteonline

/** [wire] is the name sent for each kind of picture. */
public enum class ShopPictureKind(public val wire: String) {
    /**
     * Wire strings are separate from constant names, so renaming doesn't change what's sent.
     */
    Logo("logo"),
    ShopPhoto("shop-photo"),
}
