package com.garnevel.core.posui.shareshop

/** Sends the raster to the printer via the host-supplied [ShareShopStickerPrinter]. */
internal suspend fun sendSticker(printer: ShareShopStickerPrinter, bytes: ByteArray): Boolean = printer.send(bytes)
