/*
 * Shared Compose colour constants, mostly grouped as a base colour with lighter Tint and darker
 * Ink variants.
 */
package com.garnevel.core.fnbui.liteorders

import androidx.compose.ui.graphics.Color

object Of {
    /**
     * Each value is packed ARGB with alpha FF, so every colour here is fully opaque.
     */
    val Web = Color(0xFF1F5FD1); val WebTint = Color(0xFFDCE7FB); val WebInk = Color(0xFF163F8F)
    val KhaiTint = Color(0xFFFDE3DC); val KhaiInk = Color(0xFFA82512)
    val Green = Color(0xFF2E9E6A); val GreenTint = Color(0xFFDDF4E8); val GreenInk = Color(0xFF0D4A24)
    val Amber = Color(0xFFF2A93B); val AmberDeep = Color(0xFFC47F12)
    val Cream = Color(0xFFFFF8EA); val Grey = Color(0xFFF4F4F6)
    val GreyLine = Color(0xFFC9CFD8)
    val PrimaryDark = Color(0xFF8F3831)
    val StepOff = Color(0xFFF1E2DF)
}
