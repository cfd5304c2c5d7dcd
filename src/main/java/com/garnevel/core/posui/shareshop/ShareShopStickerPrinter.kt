package com.garnevel.core.posui.shareshop

/**
 * How point-of-sale prints the QR sticker, supplied by the host app. [send]
 * receives raster bytes sized for [widthDots] dots of head width, performs the
 * print and returns whether it succeeded.
 */
class ShareShopStickerPrinter(
    val widthDots: Int,
    val send: suspend (ByteArray) -> Boolean,
)
