package com.garnevel.core.eula

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Themeable look of the EULA gate overlay: colors, shapes and text styles in one place.
 */
@Immutable
data class EulaGateStyle(
    // ── colors ──
    val background: Color,
    val surface: Color,
    val ink: Color,
    val muted: Color,
    val line: Color,
    val accent: Color,
    val onAccent: Color,
    val error: Color = Color(0xFFB3261E),
    val errorBackground: Color = Color(0xFFFDECEA),
    /** Optional band color; null means no band color is set. */
    val band: Color? = null,
    /** Content color drawn on [band]. */
    val onBand: Color = Color.White,

    // ── shape ──
    val buttonShape: Shape = RoundedCornerShape(50),
    val cardShape: Shape = RoundedCornerShape(12.dp),
    val buttonHeight: Dp = 52.dp,

    // ── typography ──
    val titleStyle: TextStyle = TextStyle(fontSize = 22.sp, fontWeight = FontWeight.ExtraBold, lineHeight = 28.sp),
    val partStyle: TextStyle = TextStyle(fontSize = 17.sp, fontWeight = FontWeight.ExtraBold, lineHeight = 22.sp),
    val headingStyle: TextStyle = TextStyle(fontSize = 15.sp, fontWeight = FontWeight.Bold, lineHeight = 20.sp),
    val bodyStyle: TextStyle = TextStyle(fontSize = 14.sp, lineHeight = 20.sp),
    val captionStyle: TextStyle = TextStyle(fontSize = 12.sp, fontWeight = FontWeight.SemiBold, lineHeight = 16.sp),
    val buttonTextStyle: TextStyle = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.Bold),
)
