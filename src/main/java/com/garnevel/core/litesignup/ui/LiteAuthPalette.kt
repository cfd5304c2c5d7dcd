package com.garnevel.core.litesignup.ui

import androidx.compose.ui.graphics.Color

/**
 * auth 屏用的一组语义色。
 */
data class LiteAuthPalette(
    val tint: Color,
    val border: Color,
    val text: Color,
)
