package com.garnevel.core.designsystem.icons

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.unit.dp

/** Lazily built 24×24 stroked icon (round caps and joins, width 2) from SVG path strings. */
private fun line(name: String, vararg paths: String): Lazy<ImageVector> = lazy(LazyThreadSafetyMode.NONE) {
    // Viewport equals the 24dp size, so path coordinates are in dp.
    ImageVector.Builder("KhaiD.$name", 24.dp, 24.dp, 24f, 24f).apply {
        paths.forEach { d ->
            addPath(
                PathParser().parsePathString(d).toNodes(),
                fill = null,
                stroke = SolidColor(Color.Black),
                strokeLineWidth = 2f,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
            )
        }
    }.build()
}

/** Lazily built 24×24 filled icon from SVG path strings. */
private fun filled(name: String, vararg paths: String): Lazy<ImageVector> = lazy(LazyThreadSafetyMode.NONE) {
    ImageVector.Builder("KhaiD.$name", 24.dp, 24.dp, 24f, 24f).apply {
        // Under NonZero, a circle() placed inside a roundedRect() in one icon leaves a hole,
        // because circle() winds counter-clockwise and roundedRect() clockwise.
        paths.forEach { d -> addPath(PathParser().parsePathString(d).toNodes(), fill = SolidColor(Color.Black), pathFillType = PathFillType.NonZero) }
    }.build()
}

/**
 * Two half-circle arcs, since one arc with equal endpoints draws nothing. circle(12f, 12f, 4f)
 * starts at 8.0 12.0.
 */
private fun circle(cx: Float, cy: Float, r: Float): String =
    "M${cx - r} ${cy}a$r $r 0 1 0 ${2 * r} 0a$r $r 0 1 0 ${-2 * r} 0z"

private fun roundedRect(
    x: Float,
    y: Float,
    w: Float,
    h: Float,
    r: Float,
): String = buildString {
    // Starts just after the top-left corner and runs clockwise. r must not exceed w/2 or h/2, or
    // the straight edges run backwards.
    append("M${x + r} ${y}")
    append("H${x + w - r}")
    append("a$r $r 0 0 1 $r $r")
    append("V${y + h - r}")
    append("a$r $r 0 0 1 ${-r} $r")
    append("H${x + r}")
    append("a$r $r 0 0 1 ${-r} ${-r}")
    append("V${y + r}")
    append("a$r $r 0 0 1 $r ${-r}")
    append("z")
}
