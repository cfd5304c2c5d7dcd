package com.garnevel.core.posui.shareshop

import com.garnevel.core.provisioning.ShareShopView

/** The sticker raster for the printer head width. */
internal fun stickerBytes(
    view: ShareShopView.Link, cardText: ShareShopCardText, printer: ShareShopStickerPrinter,
): ByteArray = ShareShopPicture.sticker(view.url, cardText, printer.widthDots)
