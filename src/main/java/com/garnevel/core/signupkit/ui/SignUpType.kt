/*
 * Holds fixed Compose text styles for the signup screens. Every weight here is ExtraBold, Bold or
 * SemiBold, and only mono sets a font family.
 */
package com.garnevel.core.signupkit.ui

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * SignUp-scoped type scale. The values are fixed layout constants rather than
 * theme tokens, so they live here instead of in the shared design-system tables.
 */
internal object SignUpType {

    /**
     * Same size, weight and line height as small, but the two are separate values, so changing one
     * leaves the other as is.
     */
    internal val rowSub =
        TextStyle(fontSize = 12.sp, fontWeight = FontWeight.SemiBold, lineHeight = 16.sp)

    /**
     * Sets no line height, so it stays unspecified, as in quiet, chip and button.
     */
    internal val pillButton =
        TextStyle(fontSize = 17.sp, fontWeight = FontWeight.ExtraBold)

    internal val quiet =
        TextStyle(fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)

    internal val chip =
        TextStyle(fontSize = 14.sp, fontWeight = FontWeight.ExtraBold)

    /**
     * The smallest style here: 11sp text on a 13sp line height.
     */
    internal val stage =
        TextStyle(fontSize = 11.sp, fontWeight = FontWeight.ExtraBold, lineHeight = 13.sp)

    val title = TextStyle(
        fontSize = 25.sp,
        fontWeight = FontWeight.ExtraBold,
        lineHeight = 30.sp,
    )

    val hero = TextStyle(
        fontSize = 28.sp,
        fontWeight = FontWeight.ExtraBold,
        lineHeight = 33.sp,
    )

    val body = TextStyle(
        fontSize = 15.sp,
        fontWeight = FontWeight.Bold,
        lineHeight = 20.sp,
    )

    val small =
        TextStyle(fontSize = 12.sp, fontWeight = FontWeight.SemiBold, lineHeight = 16.sp)

    /**
     * The only style with letter spacing, adding 0.5sp between characters.
     */
    val caption = TextStyle(
        fontSize = 12.sp,
        fontWeight = FontWeight.ExtraBold,
        letterSpacing = 0.5.sp,
    )

    val button =
        TextStyle(fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)

    /**
     * The only style that sets a font family, and Monospace gives each character the same width.
     */
    val mono = TextStyle(
        fontSize = 15.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = FontFamily.Monospace,
    )
}
