package com.garnevel.core.signupkit.ui

import androidx.compose.ui.graphics.Color

/**
 * The colors shared by the sign-up surfaces.
 */
data class SignUpKitPalette(
    val primary: Color,
    val primaryDark: Color,
    val ground: Color,
    val picked: Color,
    val ink: Color,
    val ink2: Color,
    val muted: Color,
    val line: Color,
    val edge: Color,
    // Default to the picked and primary colors
    val light2: Color = picked,
    val accent: Color = primary,
)
