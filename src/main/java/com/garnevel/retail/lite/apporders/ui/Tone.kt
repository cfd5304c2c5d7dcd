/*
 * Pairs a background colour with a text colour for each status tone.
 */
package com.garnevel.retail.lite.apporders.ui

import androidx.compose.ui.graphics.Color

enum class Tone(val ground: Color, val ink: Color) {
    Alert(Color(0xFFFDE5E0), Color(0xFF6E1409)),
    Busy(Color(0xFFFFF3D6), Color(0xFF6B4600)),
    Ok(Color(0xFFDDF3E4), Color(0xFF0D4A24)),
    Quiet(Color(0xFFEDEFEE), Color(0xFF4A5550)),
}
