package com.garnevel.feature.printing

/**
 * Drawing primitives in millimetres. Positions are absolute within a page.
 */
sealed interface DrawOp {
    /** Text cell at [xMm], [yMm]. */
    data class Text(val xMm: Double, val yMm: Double, val text: String, val style: TextStyle = TextStyle(), val widthMm: Double = 0.0) : DrawOp

    /** Horizontal rule at [yMm] from [xMm] to [toXMm]. */
    data class Line(val xMm: Double, val yMm: Double, val toXMm: Double, val thicknessMm: Double = 0.2) : DrawOp

    /** Rectangle: outline or solid fill. */
    data class Box(val xMm: Double, val yMm: Double, val widthMm: Double, val heightMm: Double, val filled: Boolean = false) : DrawOp

    /** Image placeholder identified by [storeId]. */
    data class ImageSlot(val storeId: String, val xMm: Double, val yMm: Double, val widthMm: Double, val heightMm: Double) : DrawOp

    /** QR-code placeholder for [payload]. */
    data class QrSlot(val payload: String, val xMm: Double, val yMm: Double, val sizeMm: Double) : DrawOp
}
