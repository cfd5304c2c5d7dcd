package com.garnevel.core.posui.shareshop

/**
 * The three lines the share card is built from:
 *
 *  - [shopName] — who the shop is.
 *  - [caption] — the call to action.
 *  - [link] — the raw link.
 */
data class ShareShopCardText(
    val shopName: String,
    val caption: String,
    val link: String,
)
