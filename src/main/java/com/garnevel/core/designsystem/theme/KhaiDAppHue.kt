package com.garnevel.core.designsystem.theme

import androidx.compose.ui.graphics.Color

/**
 * A per-app hue family: the gradient stops ([top], [bot], [deep]) and the
 * soft tint [container] with its on-tint [onContainer].
 */
data class KhaiDAppHue(
    val top: Color, val bot: Color, val deep: Color,
    val container: Color, val onContainer: Color,
)
