/*
 * Bundles two callbacks, each given the picture kind to take or pick.
 */
package com.garnevel.core.liteonline

class PicturePicker(val take: (ShopPictureKind) -> Unit, val pick: (ShopPictureKind) -> Unit)
