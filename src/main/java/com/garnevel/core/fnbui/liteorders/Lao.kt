/*
 * Gathers the Lite Orders screens' colours into one object, so every screen reads the same shared
 * Compose Color values.
 */
package com.garnevel.core.fnbui.liteorders

import androidx.compose.ui.graphics.Color

/**
 * Colour palette of the Lite Orders screens.
 */
object Lao {
    /**
     * Each literal packs alpha, red, green and blue as 0xAARRGGBB, so its first two hex digits set
     * opacity.
     */
    val Primary = Color(0xFFA83630)
    val Ground = Color(0xFFFFF4F2)
    val Tint = Color(0xFFFED9D4)
    val Khai = Color(0xFFD1361F)
    val Rider = Color(0xFF191919)
    val Amber = Color(0xFFFFF1D6)
    val AmberInk = Color(0xFF7A4B00)
    val Gold = Color(0xFFFFAB00)
    val Ink = Color(0xFF141A24)
    val Muted = Color(0xFF56606F)
    val Line = Color(0xFFEADCD9)
    val Chit = Color(0xFFFFFDF6)
    val Ok = Color(0xFF2E7D4F)
}
