/*
 * Holds the shared Compose text styles in one singleton, so every screen reads the same sizes and
 * weights from a single place.
 */
package com.garnevel.core.liteonline

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

object OnlineType {
    /**
     * Multi-line styles pair each font size with a slightly larger line height; for example, 28sp
     * headline text sits on 33sp lines.
     */
    val h1 = TextStyle(fontSize = 28.sp, fontWeight = FontWeight.ExtraBold, lineHeight = 33.sp)
    val bar = TextStyle(fontSize = 18.sp, fontWeight = FontWeight.ExtraBold, lineHeight = 22.sp)
    val rowTitle = TextStyle(fontSize = 15.sp, fontWeight = FontWeight.ExtraBold, lineHeight = 20.sp)
    val rowSub = TextStyle(fontSize = 12.sp, fontWeight = FontWeight.SemiBold, lineHeight = 16.sp)
    val chip = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.ExtraBold)
    val button = TextStyle(fontSize = 17.sp, fontWeight = FontWeight.ExtraBold)
    val tag = TextStyle(fontSize = 12.sp, fontWeight = FontWeight.ExtraBold)
    val mono = TextStyle(fontSize = 15.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
}
