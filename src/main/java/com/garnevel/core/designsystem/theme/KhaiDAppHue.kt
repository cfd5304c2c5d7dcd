package com.garnevel.core.designsystem.theme

import androidx.compose.ui.graphics.Color

/**
 * A per-app hue family: the gradient stops ([top], [deep], [dark]) and the
 * soft tint [container] with its on-tint [onContainer].
 */
data class KhaiDAppHue(
    val top: Color, val deep: Color, val dark: Color,
    val container: Color, val onContainer: Color,
)
