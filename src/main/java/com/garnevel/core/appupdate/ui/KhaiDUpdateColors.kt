package com.garnevel.core.appupdate.ui

import androidx.compose.ui.graphics.Color

/** Palette for the KhaiD update UI. */
object KhaiDUpdateColors {
    /**
     * ARGB hex values; the leading FF makes each color fully opaque.
     */
    val Primary = Color(0xFF067A6B)
    val Background = Color(0xFFF3FAF7)
    val Surface = Color.White
    val Ink = Color(0xFF14201B)
    val Slate = Color(0xFF5B6B63)
    val Outline = Color(0xFFD9E3E0)
    val Error = Color(0xFFDC2626)
    val Amber = Color(0xFFFFAB00)
    val AmberText = Color(0xFFB45309)
    val AmberContainer = Color(0xFFFFF1D6)
    val AmberBorder = Color(0xFFF3D9A6)
    val Note = Color(0xFF4C9951)
}
