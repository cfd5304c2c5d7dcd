package com.garnevel.core.liteui.photo

/** Problems a photo can have, each with the name it is sent under. */
enum class PhotoProblem(val wireName: String) {
    /**
     * Wire names are what is sent, so keep each one fixed even if its constant is renamed.
     */
    Blurry("Blurry"),
    OtherThings("OtherThings"),
    Dark("Dark"),
    OffCentre("OffCentre"),
    TooSmall("TooSmall"),
}
