/*
 * Holds a color palette for the lite online screens. Five brand colors change from preset to
 * preset, and every instance shares the same fixed neutral, status and error colors.
 */
package com.garnevel.core.liteonline

import androidx.compose.ui.graphics.Color

data class LiteOnlineColors(
    val primary: Color,
    val primaryDark: Color,
    val tint: Color,
    val line: Color,
    val ground: Color,
) {
    /**
     * These properties are declared in the class body, not the constructor, so copy() cannot
     * change them and equals() ignores them.
     */
    val ink = Color(0xFF141A24)
    val ink2 = Color(0xFF4A5566)
    val muted = Color(0xFF56606F)
    val faint = Color(0xFF8792A2)
    val off = Color(0xFFC9CFD8)
    val rowLine = Color(0xFFEEF0F3)

    val okBg = Color(0xFFDDF3E4)
    val okInk = Color(0xFF0D4A24)
    val green = Color(0xFF2E9E6A)

    val warnBg = Color(0xFFFFF1D6)
    val warnInk = Color(0xFF7A4B00)
    val amber = Color(0xFFF2A93B)

    val khaiRed = Color(0xFFD1361F)
    val khaiRedDark = Color(0xFFA82512)
    val khaiRedLight = Color(0xFFFDE3DC)
    val error = Color(0xFFB3261E)
    val errorBg = Color(0xFFFDECEA)

    /**
     * The fnb and retail presets differ only in the five constructor colors. Every hex value
     * starts with FF, so each color is fully opaque.
     */
    companion object {
        val fnb = LiteOnlineColors(
            primary = Color(0xFFA83630),
            primaryDark = Color(0xFF8F3831),
            tint = Color(0xFFFED9D4),
            line = Color(0xFFEADCD9),
            ground = Color(0xFFFFF4F2),
        )
        val retail = LiteOnlineColors(
            primary = Color(0xFF037465),
            primaryDark = Color(0xFF02564B),
            tint = Color(0xFFC0EEE4),
            line = Color(0xFFCDE6DF),
            ground = Color(0xFFEBFBF7),
        )
    }
}
