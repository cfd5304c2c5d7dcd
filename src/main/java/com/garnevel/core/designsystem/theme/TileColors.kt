package com.garnevel.core.designsystem.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance

/**
 * Maps catalogue colour values (a web token like `bg-red` or a `#rrggbb` hex) onto Compose
 * colours, and derives the ink, tint and edge shades used on tiles.
 */
object TileColors {

    private val TOKENS: Map<String, Long> = mapOf(
        "bg-blue" to 0xFF066FD1, "bg-azure" to 0xFF4299E1, "bg-indigo" to 0xFF4263EB,
        "bg-purple" to 0xFFAE3EC9, "bg-pink" to 0xFFD6336C, "bg-red" to 0xFFD63939,
        "bg-orange" to 0xFFF76707, "bg-yellow" to 0xFFF59F00, "bg-lime" to 0xFF74B816,
        "bg-green" to 0xFF2FB344, "bg-teal" to 0xFF0CA678, "bg-cyan" to 0xFF17A2B8,
        "bg-dark" to 0xFF182433, "bg-secondary" to 0xFF6C7A91, "bg-white" to 0xFFFFFFFF,
    )

    /** Parse a catalogue colour string (a `bg-*` token, possibly among other words, or a `#rgb`/`#rrggbb` hex).
     *  Null / blank / unrecognised → null = "default colour". */
    fun parse(token: String?): Color? {
        // A null, empty or whitespace-only value means the default colour.
        val t = token?.trim().orEmpty()
        if (t.isEmpty()) return null
        // The first word that is a known token wins; otherwise the whole value is tried as hex.
        t.split(' ', '\t').forEach { word ->
            TOKENS[word.lowercase()]?.let { return Color(it) }
        }
        return parseHex(t)
    }

    /** White or ink black, whichever contrasts more with [background]; ties go to white. */
    fun inkOn(background: Color): Color {
        val white = contrast(background, Color.White)
        val ink = contrast(background, inkBlack)
        return if (white >= ink) Color.White else inkBlack
    }

    /** [color] blended over white at [TINT_GROUND]. */
    fun tintGround(color: Color): Color = overWhite(color, TINT_GROUND)

    /** [color] blended over white at [TINT_EDGE], for the tile's outline. */
    fun tintEdge(color: Color): Color = overWhite(color, TINT_EDGE)

    private const val TINT_GROUND = 0.12f
    private const val TINT_EDGE = 0.40f

    /**
     * A fraction of 0 gives white and 1 gives the colour itself. For a red channel of 0.8 at 0.12:
     * 1 + (0.8 − 1) × 0.12 = 0.976. Alpha is always opaque.
     */
    private fun overWhite(color: Color, fraction: Float) = Color(
        red = 1f + (color.red - 1f) * fraction,
        green = 1f + (color.green - 1f) * fraction,
        blue = 1f + (color.blue - 1f) * fraction,
    )

    private fun contrast(a: Color, b: Color): Float {
        // The lighter colour goes on top so the ratio is never below 1. White on black gives (1 +
        // 0.05) / (0 + 0.05) = 21.
        val (hi, lo) = if (a.luminance() > b.luminance()) a to b else b to a
        return (hi.luminance() + 0.05f) / (lo.luminance() + 0.05f)
    }

    /** Parses `#rgb` / `#rrggbb` into an opaque colour; anything else → null. */
    private fun parseHex(value: String): Color? {
        if (value.length < 4 || value[0] != '#') return null
        var h = value.substring(1)
        if (h.length != 3 && h.length != 6) return null
        if (h.any { !it.isDigit() && it !in 'a'..'f' && it !in 'A'..'F' }) return null
        // Short form doubles each digit: "#abc" becomes "aabbcc".
        if (h.length == 3) h = h.map { "$it$it" }.joinToString("")
        // OR-ing in 0xFF000000 forces full alpha, because Color(Long) reads the value as ARGB.
        return runCatching { Color(h.toLong(16) or 0xFF000000L) }.getOrNull()
    }
}
