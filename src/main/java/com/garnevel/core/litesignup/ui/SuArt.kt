package com.garnevel.core.litesignup.ui

import android.graphics.Paint as AndroidPaint
import android.graphics.Typeface
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.unit.Dp
import com.garnevel.core.signupkit.ui.rememberArtClock

// Sign-up art drawing: colour constants, caches of parsed SVG paths and text paints,
// helpers that draw shapes and labels on a DrawScope, and the composable that scales
// a viewbox onto a canvas.

private val pathCache = HashMap<String, Path>()

/**
 * Paths are parsed once per distinct string and shared, so callers must not change them.
 */
private fun svg(d: String): Path = pathCache.getOrPut(d) { PathParser().parsePathString(d).toPath() }

private val paints = HashMap<String, AndroidPaint>()

private val INK = Color(0xFF141A24)
private val KD = Color(0xFFD1361F)
private val KD_DARK = Color(0xFFA82512)
private val RIDER = Color(0xFF191919)
private val RIDER2 = Color(0xFF2B2B2B)
private val AMBER = Color(0xFFF2A93B)
private val GREEN = Color(0xFF2E9E6A)
private val WHEEL = Color(0xFFC9CFD8)
private val TEAL = Color(0xFF0E7C8F)
private val SKIN = Color(0xFFE9B48A)
private val COFFEE_BROWN = Color(0xFF7A4A2A)

// Draw a standard SVG path `d` string (parsed once and cached): fill fills it, line strokes it.
fun DrawScope.fill(d: String, c: Color, alpha: Float = 1f) = drawPath(svg(d), c, alpha)
fun DrawScope.line(
    d: String,
    c: Color,
    w: Float,
    alpha: Float = 1f,
    cap: StrokeCap = StrokeCap.Round,
    dash: androidx.compose.ui.graphics.PathEffect? = null,
) {
    drawPath(svg(d), c, alpha, Stroke(w, cap = cap, join = StrokeJoin.Round, pathEffect = dash))
}
// Box with corner radius r: box fills it, boxLine draws its outline inside the bounds.
fun DrawScope.box(x: Float, y: Float, w: Float, h: Float, r: Float, c: Color, alpha: Float = 1f) =
    drawRoundRect(c, Offset(x, y), Size(w, h), CornerRadius(r), alpha = alpha)
fun DrawScope.boxLine(x: Float, y: Float, w: Float, h: Float, r: Float, c: Color, sw: Float) {
    // Insets by half the stroke so the outline stays inside the box. For example, sw 4 moves the
    // rect in by 2 and shrinks it by 4.
    val q = sw / 2f
    drawRoundRect(c, Offset(x + q, y + q), Size(w - sw, h - sw), CornerRadius(r), Stroke(sw))
}
fun DrawScope.dot(cx: Float, cy: Float, r: Float, c: Color, alpha: Float = 1f) =
    drawCircle(c, r, Offset(cx, cy), alpha = alpha)
fun DrawScope.ring(cx: Float, cy: Float, r: Float, c: Color, sw: Float) =
    drawCircle(c, r, Offset(cx, cy), style = Stroke(sw))
fun DrawScope.oval(cx: Float, cy: Float, rx: Float, ry: Float, c: Color, alpha: Float = 1f) =
    drawOval(c, Offset(cx - rx, cy - ry), Size(rx * 2f, ry * 2f), alpha)
fun DrawScope.ovalLine(cx: Float, cy: Float, rx: Float, ry: Float, c: Color, sw: Float) =
    drawOval(c, Offset(cx - rx, cy - ry), Size(rx * 2f, ry * 2f), style = Stroke(sw))
// Native Android text placed by anchor. Optional [maxWidth] ellipsizes overflow.
fun DrawScope.label(
    text: String,
    x: Float,
    y: Float,
    size: Float,
    c: Color,
    mono: Boolean = false,
    anchor: Int = 0,
    spacing: Float = 0f,
    alpha: Float = 1f,
    maxWidth: Float = 0f,
) {
    var out = text
    // One paint per typeface is shared, so size, colour, spacing and alignment must be set on
    // every call.
    val paint = paints.getOrPut("$mono") {
        AndroidPaint(AndroidPaint.ANTI_ALIAS_FLAG).apply {
            typeface = Typeface.create(if (mono) Typeface.MONOSPACE else Typeface.DEFAULT, Typeface.BOLD)
            isFakeBoldText = !mono
        }
    }
    paint.textSize = size
    paint.color = c.copy(alpha = c.alpha * alpha).toArgb()
    // Android letterSpacing is in ems, so pixel spacing is divided by size. For example, spacing 2
    // at size 20 gives 0.1.
    paint.letterSpacing = if (size > 0f) spacing / size else 0f
    // With -1, x is the left edge; with 1, the right edge; any other value centres on x.
    paint.textAlign = when (anchor) {
        -1 -> AndroidPaint.Align.LEFT
        1 -> AndroidPaint.Align.RIGHT
        else -> AndroidPaint.Align.CENTER
    }

    if (maxWidth > 0f && paint.measureText(text) > maxWidth) {
        // Drops one character at a time until the text plus "..." fits, always keeping at least
        // one character. The trimEnd keeps a space from sitting before the dots.
        while (out.length > 1 && paint.measureText("$out...") > maxWidth) out = out.dropLast(1)
        out = out.trimEnd() + "..."
    }
    drawContext.canvas.nativeCanvas.drawText(out, x, y, paint)
}
// Moves the origin to (x, y) and, unless s is 1, scales by s around it while drawing block.
fun DrawScope.at(x: Float, y: Float, s: Float = 1f, block: DrawScope.() -> Unit) {
    drawContext.transform.translate(x, y)
    try {
        if (s == 1f) block() else withTransform({ scale(s, s, Offset.Zero) }, block)
    } finally {
        // Undoes the translate even if block throws. The scale is undone by withTransform.
        drawContext.transform.translate(-x, -y)
    }
}
fun DrawScope.turn(deg: Float, px: Float, py: Float, block: DrawScope.() -> Unit) =
    withTransform({ rotate(deg, Offset(px, py)) }, block)
fun DrawScope.grow(s: Float, px: Float, py: Float, block: DrawScope.() -> Unit) =
    withTransform({ scale(s, s, Offset(px, py)) }, block)

@Composable
fun SuArt(
    width: Dp,
    height: Dp,
    vbW: Float,
    vbH: Float,
    modifier: Modifier = Modifier,
    vbX: Float = 0f,
    vbY: Float = 0f,
    draw: DrawScope.(Motion) -> Unit,
) {
    // The clock is read inside the draw block, so each tick redraws the canvas.
    val clock by rememberArtClock()
    // Clipping stops art outside the viewbox from drawing beyond this canvas.
    Canvas(modifier.size(width, height).clipToBounds()) {
        val motion = Motion(clock)
        // Scale comes first, so the translate is in viewbox units. For example, a 300 px canvas
        // with vbW 150 scales by 2, and vbX 10 then shifts the drawing 20 px left.
        withTransform({ scale(size.width / vbW, size.height / vbH, pivot = Offset.Zero).also { translate(-vbX, -vbY) } }) {
            draw(motion)
        }
    }
}
