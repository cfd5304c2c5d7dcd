/*
 * Holds the app's fixed color palette as opaque ARGB constants, grouped into teal brand shades,
 * neutral surfaces and status tones.
 */
package com.garnevel.shelf.ui

import androidx.compose.ui.graphics.Color

object ShelfColors {
    val Teal = Color(0xFF168179)
    val Deep = Color(0xFF0D5E58)
    val TealContainer = Color(0xFFDDF3F0)
    val OnTealContainer = Color(0xFF0A4A45)

    val Ground = Color(0xFFFBF8F3)
    val Card = Color.White
    val Hairline = Color(0xFFE7E1D6)
    val Text = Color(0xFF1F2422)
    val Muted = Color(0xFF6B665C)

    /**
     * Each status tone is a pair: a pale Bg color and an On color for content drawn on it.
     */
    val WarnBg = Color(0xFFFFF4E3)
    val OnWarn = Color(0xFF5A2E0B)
    val ErrBg = Color(0xFFFDECEA)
    val OnErr = Color(0xFFB42318)
    val OkBg = Color(0xFFE3F4EA)
    val OnOk = Color(0xFF1B5E3A)
    val InfoBg = Color(0xFFE8F0FB)
    val OnInfo = Color(0xFF1F4A85)
    val PendBg = Color(0xFFF5F1EA)
    val OnPend = Color(0xFF5C5346)

    /**
     * Viewfinder has the same value as Text, 0xFF1F2422.
     */
    val Viewfinder = Color(0xFF1F2422)
}
