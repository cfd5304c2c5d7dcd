/*
 * Stroke path as point pairs with a brush radius given as a fraction, defaulting to 0.055.
 */
package com.garnevel.core.liteui.photo

data class RubOutStroke(
    val points: List<Pair<Float, Float>>,
    val radiusFraction: Float = 0.055f,
)
