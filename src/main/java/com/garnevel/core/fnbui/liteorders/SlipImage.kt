package com.garnevel.core.fnbui.liteorders

/**
 * State of the Lite online-order payment slip image, kept as its own type so a loaded image is
 * told apart by state rather than by nullable bytes. Pure UI state: no bytes are decoded or
 * scaled here.
 */
sealed interface SlipImage {
    /** Bytes are present. [key] identifies the image. */
    class Loaded(val bytes: ByteArray, val key: String = "") : SlipImage
    /** No image available. */
    data object Missing : SlipImage
}
