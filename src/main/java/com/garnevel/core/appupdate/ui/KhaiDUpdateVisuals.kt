/*
 * Draws a line icon on a Compose canvas: a downward arrow over a horizontal base line. The
 * composable derives one scale factor from the canvas width and passes it to a helper that maps
 * each segment from 24-unit grid coordinates to pixels.
 */
package com.garnevel.core.appupdate.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun KhaiDUpdateIcon(
    color: Color,
    modifier: Modifier = Modifier,
    size: Dp = 24.dp,
) {
    Canvas(modifier = modifier.size(size)) {
        // Coordinates are given on a 24x24 grid and scaled to the canvas width.
        val scale = this.size.width / 24f
        // Stroke width stays at 2dp whatever the icon size, so larger icons get relatively thinner
        // lines.
        val strokeWidth = 2.dp.toPx()
        drawIconLine(color, scale, strokeWidth, 12f, 3f, 12f, 14f)
        // This diagonal and the next meet the shaft's lower end at (12, 14), forming the
        // arrowhead.
        drawIconLine(color, scale, strokeWidth, 7.5f, 9.5f, 12f, 14f)
        drawIconLine(color, scale, strokeWidth, 12f, 14f, 16.5f, 9.5f)
        drawIconLine(color, scale, strokeWidth, 5f, 20f, 19f, 20f)
    }
}

private fun DrawScope.drawIconLine(
    color: Color,
    scale: Float,
    strokeWidth: Float,
    x1: Float,
    y1: Float,
    x2: Float,
    y2: Float,
) {
    // Both axes use the width-based scale; on a 48px-wide canvas the scale is 2, so (12, 14) lands
    // at (24, 28).
    drawLine(
        color = color,
        start = Offset(x1 * scale, y1 * scale),
        end = Offset(x2 * scale, y2 * scale),
        strokeWidth = strokeWidth,
        cap = StrokeCap.Round,
    )
}
