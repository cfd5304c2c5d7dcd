/*
 * Fixed colour constants in one object. Each is an ARGB hex value with alpha FF, so all are fully
 * opaque.
 */
package com.garnevel.core.litemove

import androidx.compose.ui.graphics.Color

object MoveColors {
    val primary = Color(0xFFA83630)
    val PrimaryDark = Color(0xFF8F3831)
    val Ground = Color(0xFFFFF4F2)
    val blush = Color(0xFFFED9D4)
    val Line = Color(0xFFEADCD9)
    val Ink = Color(0xFF141A24)
    val Muted = Color(0xFF56606F)
    val green = Color(0xFF2E9E6A)
}
