/*
 * Defines the lite UI colours: ten colours that vary per palette, two preset palettes and a
 * composition local that carries the current palette through the Compose tree.
 */
package com.garnevel.core.liteui

import androidx.compose.ui.graphics.Color
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/** Colour set for the lite UI. The ink, accent and status colours are the same
 * for every palette. */
data class LitePalette(
    val primary: Color,
    val primaryDark: Color,
    val face: Color,
    val light: Color,
    val light2: Color,
    val ground: Color,
    val track: Color,
    val selectedTile: Color,
    val heroTop: Color,
    val edge: Color,
) {
    /**
     * These are body properties, not constructor parameters. That leaves them out of equals,
     * hashCode, toString and copy, so two palettes compare by their ten slot colours only.
     */
    val ink = Color(0xFF141A24)
    val ink2 = Color(0xFF4A5566)
    val muted = Color(0xFF56606F)
    val line = Color(0xFFDDE2EA)
    val amber = Color(0xFFFFAB00)
    val amberLight = Color(0xFFFFF1D6)
    val amberDark = Color(0xFF7A4B00)
    val khaiRed = Color(0xFFD1361F)
    val khaiRedDark = Color(0xFFA82512)
    val khaiRedLight = Color(0xFFFDE5E0)
    val okBg = Color(0xFFDDF3E4)
    val okInk = Color(0xFF0D4A24)
    val green = Color(0xFF2E9E6A)
    val error = Color(0xFFB3261E)
    val errorBg = Color(0xFFFDECEA)

    companion object {
        // fnb is also the palette that LocalLitePalette returns when no provider sets one.
        val fnb = LitePalette(
            primary = Color(0xFFA83630),
            primaryDark = Color(0xFF8F3831),
            face = Color(0xFFE6867B),
            light = Color(0xFFFFF4F2),
            light2 = Color(0xFFFED9D4),
            ground = Color(0xFFFBF7F6),
            track = Color(0xFFF1E2DF),
            selectedTile = Color(0xFFFFF7F5),
            heroTop = Color(0xFFC2453D),
            edge = Color(0xFFEADCD9),
        )

        // retail fills the same ten slots with its own values, so code reading LitePalette works
        // unchanged with either preset.
        val retail = LitePalette(
            primary = Color(0xFF037465),
            primaryDark = Color(0xFF02564B),
            face = Color(0xFF2FBDA7),
            light = Color(0xFFEBFBF7),
            light2 = Color(0xFFC0EEE4),
            ground = Color(0xFFF6F8F8),
            track = Color(0xFFDDE5E4),
            selectedTile = Color(0xFFF2FBF9),
            heroTop = Color(0xFF0B8A78),
            edge = Color(0xFFCDE6DF),
        )
    }
}

/**
 * A static composition local does not track individual readers. Providing a new palette recomposes
 * the whole subtree under the provider, and reads outside any provider get fnb.
 */
internal val LocalLitePalette: ProvidableCompositionLocal<LitePalette> = staticCompositionLocalOf { LitePalette.fnb }
