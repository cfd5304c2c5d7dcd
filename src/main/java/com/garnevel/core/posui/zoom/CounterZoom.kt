package com.garnevel.core.posui.zoom

import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * The shared POS screen-zoom step model.
 *
 * [STEPS] is the single source of truth for which zoom levels are selectable: [snap] moves its input
 * to the nearest of these and every zoom-in/out steps one place along them.
 */
object CounterZoom {
    /** The default scale. */
    const val DEFAULT = 1f

    val STEPS = listOf(0.7f, 0.8f, 0.9f, 1.0f, 1.15f, 1.3f)
    private const val DEFAULT_INDEX = 3 // 1.0f

    /** Snap an arbitrary scale to the nearest selectable step; non-finite values fall back to [DEFAULT]. */
    fun snap(value: Float): Float {
        if (!value.isFinite()) return DEFAULT
        return STEPS.minByOrNull { abs(it - value) } ?: DEFAULT
    }

    fun zoomIn(current: Float): Float = step(current, +1)
    fun zoomOut(current: Float): Float = step(current, -1)

    /** Whether a step one further in either direction exists — lets a caller disable its button. */
    fun canZoomIn(current: Float): Boolean = zoomIn(current) != snap(current)
    fun canZoomOut(current: Float): Boolean = zoomOut(current) != snap(current)

    /** Formats a scale for display: 0.7 -> "70%", 1.15 -> "115%". */
    fun percentLabel(value: Float): String = "${(snap(value) * 100).roundToInt()}%"

    private fun step(current: Float, delta: Int): Float {
        val index = STEPS.indexOf(snap(current)).takeIf { it >= 0 } ?: DEFAULT_INDEX
        return STEPS[(index + delta).coerceIn(STEPS.indices)]
    }
}
