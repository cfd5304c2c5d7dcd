package com.garnevel.core.posui.shareshop

import androidx.compose.ui.graphics.Color

/**
 * Visual treatment for the POS-rendered share-shop UI, so a store can match its brand.
 */
data class ShareShopStyle(
    /** Primary accent. Default `#1F5FD1`. */
    val primary: Color = Color(0xFF1F5FD1),
    /** Darker variant of the primary. Default `#163F8F`. */
    val primaryDark: Color = Color(0xFF163F8F),
    /** Line / border color. Default `#DDE2EA`. */
    val line: Color = Color(0xFFDDE2EA),
    /** Card background. Default `#1F5FD1`. */
    val cardBackground: Color = Color(0xFF1F5FD1),
    /** Lite button variant. */
    val liteButtons: Boolean = false,
)
