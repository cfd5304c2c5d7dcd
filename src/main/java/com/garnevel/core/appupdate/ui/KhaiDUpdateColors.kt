/*
 * Holds fixed colors as properties of one object; each hex value is ARGB with a full 0xFF alpha,
 * so every color is opaque.
 */
package com.garnevel.core.appupdate.ui

import androidx.compose.ui.graphics.Color

/** Palette for the KhaiD update UI. */
object KhaiDUpdateColors {
    val primary = Color(0xFF067A6B)
    val background = Color(0xFFF3FAF7)
    /**
     * This is the only entry taken from a library constant rather than a hex literal.
     */
    val surface = Color.White
    val ink = Color(0xFF14201B)
    val slate = Color(0xFF5B6B63)
    val outline = Color(0xFFD9E3E0)
    val error = Color(0xFFDC2626)
    val amber = Color(0xFFFFAB00)
    val amberText = Color(0xFFB45309)
    val amberContainer = Color(0xFFFFF1D6)
    val amberBorder = Color(0xFFF3D9A6)
    val note = Color(0xFF4C9951)
}
