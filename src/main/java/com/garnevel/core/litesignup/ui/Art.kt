/*
 * Renders the sign-up screens' animated vector illustrations on a Compose Canvas. Each public
 * composable passes a view-box size and a drawing lambda to Art. Art scales the canvas so the
 * lambda can use view-box coordinates, and feeds it a progress value t that repeats from 0 to 1.
 * The lambdas turn t into offsets, rotations, scales and alpha, mostly through wave, and share the
 * private roundRect, phone and smile helpers. Colours are either fixed ARGB literals or values
 * from the palette read through LocalSignUpPalette.
 */
package com.garnevel.core.litesignup.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.garnevel.core.litesignup.LiteKind
import com.garnevel.core.litesignup.RetailType
import com.garnevel.core.signupkit.ui.rememberReducedMotion
import kotlin.math.PI
import kotlin.math.sin

// Draws in a vbW x vbH view box scaled to width x height; t loops 0..1 every periodMs (fixed at 0.25 with reduced motion).
@Composable
fun Art(
    width: Dp,
    height: Dp,
    vbW: Float,
    vbH: Float,
    modifier: Modifier = Modifier,
    periodMs: Int = 3200,
    draw: DrawScope.(t: Float) -> Unit,
) {
    // With reduced motion no transition is created and t stays at 0.25, where wave(t) equals 1, so
    // every bob or sway is drawn at its peak rather than at rest.
    val t = if (rememberReducedMotion()) {
        0.25f
    } else {
        // Linear easing with Restart means t jumps from 1 back to 0, so a drawing stays seamless
        // only if it looks the same at both ends; wave does, because the sine is periodic.
        rememberInfiniteTransition(label = "art").animateFloat(
            initialValue = 0f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(
                animation = tween(periodMs, easing = LinearEasing),
                repeatMode = RepeatMode.Restart,
            ),
            label = "t",
        ).value
    }
    // Clipping keeps shapes placed or moved past the view box, such as the sliding rider group,
    // inside the composable's bounds.
    Canvas(modifier = modifier.size(width, height).clipToBounds()) {
        // The x and y factors are separate, so the view box is stretched to the given size. A
        // 342x380 box drawn at 684x760 px gives sx = sy = 2, and a mismatched aspect ratio
        // distorts shapes. A vbW or vbH of zero gives an infinite factor.
        val sx = size.width / vbW
        val sy = size.height / vbH
        val scope = this
        val pivot = Offset.Zero
        // Scaling about the origin maps view-box point (x, y) to (x*sx, y*sy), and every transform
        // inside draw nests under this scale.
        scope.withTransform({ scale(sx, sy, pivot) }) {
            scope.draw(t)
        }
    }
}

/**
 * One sine cycle per period: t = 0 gives 0, 0.25 gives 1, 0.5 gives 0 and 0.75 gives -1. phase
 * shifts the cycle by a fraction of the period, and no caller here passes it.
 */
private fun wave(t: Float, phase: Float = 0f): Float = sin((t + phase) * 2f * PI).toFloat()

private fun DrawScope.roundRect(color: Color, x: Float, y: Float, w: Float, h: Float, r: Float) {
    // x, y is the top-left corner, and the same radius is used on both axes.
    drawRoundRect(color, Offset(x, y), Size(w, h), CornerRadius(r))
}

/**
 * The dark body's corner radius is 20% of the width. The screen is inset 9% on each side and 8% at
 * the top and ends at 85% of the height, which leaves a 15% bottom bezel.
 */
private fun DrawScope.phone(x: Float, y: Float, w: Float, h: Float, screen: Color) {
    roundRect(Color(0xFF141A24), x, y, w, h, w * 0.20f)
    roundRect(screen, x + w * 0.09f, y + h * 0.08f, w * 0.82f, h * 0.77f, w * 0.12f)
}

/**
 * Both crescents share the endpoints cx ± 140s and the same inner curve, with control points at cy
 * + 100s. The lower one bows deeper (190s against 160s), so after the top crescent is painted over
 * it, a strip of the under colour shows below.
 */
private fun DrawScope.smile(cx: Float, cy: Float, s: Float, top: Color, under: Color = Color(0xFFFFAB00)) {
    val w = 140f * s
    val c = 90f * s
    val under_ = Path().apply {
        moveTo(cx - w, cy)
        cubicTo(cx - c, cy + 190f * s, cx + c, cy + 190f * s, cx + w, cy)
        cubicTo(cx + c, cy + 100f * s, cx - c, cy + 100f * s, cx - w, cy)
        close()
    }
    val top_ = Path().apply {
        moveTo(cx - w, cy)
        cubicTo(cx - c, cy + 160f * s, cx + c, cy + 160f * s, cx + w, cy)
        cubicTo(cx + c, cy + 100f * s, cx - c, cy + 100f * s, cx - w, cy)
        close()
    }
    drawPath(under_, under)
    drawPath(top_, top)
}

@Composable
fun WelcomeHero(kind: LiteKind, modifier: Modifier = Modifier, width: Dp, height: Dp) {
    val palette = LocalSignUpPalette.current
    Art(width, height, 342f, 380f, modifier) { t ->
        drawRect(Brush.verticalGradient(listOf(palette.heroTop, palette.primary), 0f, 380f),
            Offset.Zero, Size(342f, 380f))
        drawCircle(Color.White.copy(alpha = 0.08f), 44f, Offset(70f, 70f))
        drawCircle(Color.White.copy(alpha = 0.07f), 70f, Offset(290f, 110f))
        // Three strokes are staggered by a quarter period. Each has its own wrapped phase seg in
        // 0..1 and rises 16 units as seg grows.
        repeat(3) { i ->
            val seg = (0.25f * i + t) % 1f
            val y = 120f - 16f * seg
            // Opacity ramps from 0 to 0.8 over the first 40% of seg and back to 0 over the rest,
            // and both branches give 0.8 at seg = 0.4. For example, seg 0.2 gives 0.4, and seg 0.7
            // gives 0.3/0.6*0.8 = 0.4.
            val op = if (seg < 0.4f) seg / 0.4f * 0.8f else (1f - seg) / 0.6f * 0.8f
            val x = 120f + 30f * i
            val bump = Path().apply { moveTo(x, y); cubicTo(x, y - 12f, x + 10f, y - 12f, x + 10f, y - 24f) }
            drawPath(bump, Color.White.copy(alpha = op.coerceIn(0f, 1f)), style = Stroke(width = 6f, cap = StrokeCap.Round))
        }
        // isFnb selects one of two fixed scenes: a bowl with food and a tilted stick, or a
        // storefront with an awning.
        if (kind.isFnb) {
            val bun = Path().apply { moveTo(64f, 150f); lineTo(278f, 150f); arcTo(Rect(64f, 70f, 278f, 230f), 0f, 180f, false); close() }
            drawPath(bun, Color(0xFF2B2F36))
            val bun2 = Path().apply { moveTo(74f, 150f); lineTo(268f, 150f); arcTo(Rect(74f, 94f, 268f, 206f), 0f, 180f, false); close() }
            drawPath(bun2, Color(0xFFFFF4F2))
            drawOval(Color.White, Offset(110f, 148f), Size(80f, 36f))
            drawPath(Path().apply { moveTo(172f, 156f); cubicTo(182f, 148f, 202f, 148f, 212f, 156f); cubicTo(206f, 166f, 178f, 166f, 172f, 156f) }, Color(0xFFE8684A))
            drawCircle(Color(0xFFFFE08A), 12f, Offset(214f, 172f))
            drawCircle(Color(0xFFFFAB00), 6f, Offset(214f, 172f))
            drawLine(Color(0xFF2E9E6A), Offset(110f, 176f), Offset(130f, 176f), strokeWidth = 7f, cap = StrokeCap.Round)
            // The pivot (270, 138) is the middle of the stick's left end, so the -20° turn lifts
            // its right end.
            withTransform({ rotate(-20f, Offset(270f, 138f)) }) {
                roundRect(Color(0xFF7A4B00), 270f, 132f, 56f, 12f, 6f)
            }
        } else {
            roundRect(Color.White, 70f, 120f, 200f, 110f, 6f)
            drawPath(Path().apply { moveTo(60f, 120f); lineTo(280f, 120f); lineTo(266f, 86f); lineTo(74f, 86f); close() }, palette.primaryDark)
            // Five 44-wide half ovals span x 60..280, matching the awning's lower edge. Each is
            // centred on y 120 with a 0..180° sweep, so the scallops hang below the awning.
            repeat(5) { i -> drawArc(Color(0xFFFFAB00), 0f, 180f, true, Offset(60f + i * 44f, 104f), Size(44f, 32f)) }
            roundRect(palette.light2, 100f, 150f, 50f, 80f, 4f)
            roundRect(Color(0xFFF2F4F8), 170f, 146f, 80f, 50f, 4f)
            drawCircle(Color(0xFFE8684A), 8f, Offset(186f, 170f))
            roundRect(Color(0xFF1F5FD1), 200f, 160f, 14f, 22f, 3f)
            roundRect(Color(0xFF2E9E6A), 222f, 162f, 18f, 20f, 3f)
        }
        // bob and sway both come from wave(t), so the phone's lift and tilt peak together at t =
        // 0.25.
        val bob = wave(t) * 4f
        val sway = wave(t) * 3f
        withTransform({ rotate(sway, Offset(268f, 300f)); translate(0f, bob) }) {
            phone(240f, 252f, 56f, 96f, palette.light2)
            // The smile is centred on the phone's middle x (240 + 56/2 = 268). Scale 0.13 gives a
            // half-width of 18.2, which fits inside the 45.9-wide screen.
            smile(268f, 292f, 0.13f, palette.primary)
        }
    }
}

@Composable
fun CodeArt(modifier: Modifier = Modifier) {
    val p = LocalSignUpPalette.current
    Art(150.dp, 110.dp, 150f, 110f, modifier, periodMs = 2400) { t ->
        phone(50f, 8f, 50f, 94f, p.light2)
        // The green rounded rect, its tail and six dots bob together by ±3 units. The dots run
        // from x 15 to 60, inside the 6..68 rect.
        withTransform({ translate(0f, wave(t) * 3f) }) {
            roundRect(Color(0xFF25A35A), 6f, 20f, 62f, 30f, 12f)
            drawPath(Path().apply { moveTo(18f, 50f); lineTo(14f, 60f); lineTo(28f, 50f); close() }, Color(0xFF25A35A))
            repeat(6) { i -> drawCircle(Color.White, 3.2f, Offset(15f + i * 9f, 35f)) }
        }
        // The swing plays only in the first 30% of the period. There t*3.3 runs from 0 to 0.99,
        // giving almost one full ±14° sine cycle, and for the remaining 70% the angle is 0.
        val sway = if (t < 0.3f) wave(t * 3.3f) * 14f else 0f
        // The pivot lies 12 units above the circle's centre, so the circle and its white shape
        // swing from a point above them.
        withTransform({ rotate(sway, Offset(118f, 18f)) }) {
            drawCircle(Color(0xFFFFAB00), 16f, Offset(118f, 30f))
            drawPath(Path().apply {
                moveTo(112f, 34f); lineTo(112f, 28f); cubicTo(112f, 20f, 124f, 20f, 124f, 28f)
                lineTo(124f, 34f); lineTo(126f, 36f); lineTo(110f, 36f); close()
            }, Color.White)
        }
    }
}

@Composable
fun ShopGlyph(size: Dp = 26.dp) {
    val p = LocalSignUpPalette.current
    // The lambda ignores t, so the glyph is static, although a transition is still created unless
    // reduced motion is on.
    Art(size, size, 30f, 30f, periodMs = 100000) {
        roundRect(p.light2, 4f, 12f, 22f, 15f, 2f)
        drawPath(Path().apply { moveTo(3f, 12f); lineTo(27f, 12f); lineTo(25f, 5f); lineTo(5f, 5f); close() }, p.primary)
        repeat(4) { i -> drawArc(Color(0xFFFFAB00), 0f, 180f, true, Offset(3f + i * 6f, 9f), Size(6f, 6f)) }
    }
}

@Composable
fun KindArt(kind: LiteKind) {
    val p = LocalSignUpPalette.current
    // A 44x40 dp size over a 60x54 box gives sx ≈ 0.733 and sy ≈ 0.741, so shapes are stretched
    // almost evenly.
    Art(44.dp, 40.dp, 60f, 54f) { t ->
        when (kind) {
            LiteKind.FullService -> {
                roundRect(p.primary, 6f, 20f, 48f, 6f, 3f)
                drawRect(p.primary, Offset(12f, 26f), Size(4f, 22f)); drawRect(p.primary, Offset(44f, 26f), Size(4f, 22f))
                // Only the items drawn inside this block bob by ±2 units; the top and legs drawn
                // before it stay fixed.
                withTransform({ translate(0f, 2f * wave(t)) }) {
                    drawOval(Color.White, Offset(16f, 11f), Size(28f, 10f))
                    drawOval(Color(0xFFDDE2EA), Offset(16f, 11f), Size(28f, 10f), style = Stroke(width = 2f))
                    drawLine(Color(0xFFE8684A), Offset(24f, 14f), Offset(36f, 14f), strokeWidth = 4f, cap = StrokeCap.Round)
                }
            }
            LiteKind.MixedRice -> {
                drawOval(Color.White, Offset(4f, 14f), Size(52f, 32f))
                drawOval(Color(0xFFDDE2EA), Offset(4f, 14f), Size(52f, 32f), style = Stroke(width = 2f))
                drawOval(Color(0xFFFFF7EA), Offset(13f, 22f), Size(18f, 12f))
                drawRect(Color(0xFFE8684A), Offset(32f, 22f), Size(12f, 8f))
                drawLine(Color(0xFF2E9E6A), Offset(34f, 34f), Offset(44f, 34f), strokeWidth = 5f, cap = StrokeCap.Round)
                drawCircle(Color(0xFFC47A12), 4f, Offset(24f, 38f))
            }
            LiteKind.Qsr -> {
                drawArc(Color(0xFFE0A04A), 180f, 180f, true, Offset(12f, 12f), Size(36f, 24f))
                roundRect(Color(0xFF2E9E6A), 10f, 26f, 40f, 5f, 2.5f)
                roundRect(Color(0xFF7A3B1E), 10f, 31f, 40f, 6f, 3f)
                roundRect(Color(0xFFE0A04A), 12f, 38f, 36f, 6f, 3f)
            }
            LiteKind.Coffee -> {
                val ink = Color(0xFF7A4A2A); val brew = Color(0xFFE9D8C6)
                drawOval(brew, Offset(8f, 44f), Size(44f, 8f))
                // The handle arc runs from -90° to 90°, which is the right half of its circle.
                drawArc(ink, -90f, 180f, false, Offset(36f, 22f), Size(14f, 14f), style = Stroke(width = 4f))
                // The same cup path is filled white first and then stroked in ink, so the outline
                // sits on top of the fill.
                drawPath(Path().apply { moveTo(12f, 18f); lineTo(44f, 18f); lineTo(40f, 42f); quadraticTo(39f, 46f, 35f, 46f); lineTo(21f, 46f); quadraticTo(17f, 46f, 16f, 42f); close() }, Color.White)
                drawPath(Path().apply { moveTo(12f, 18f); lineTo(44f, 18f); lineTo(40f, 42f); quadraticTo(39f, 46f, 35f, 46f); lineTo(21f, 46f); quadraticTo(17f, 46f, 16f, 42f); close() }, ink, style = Stroke(width = 2.5f))
                drawOval(ink, Offset(12f, 15f), Size(32f, 6f))
                // The three steam lines move together, ±2 units.
                withTransform({ translate(0f, 2f * wave(t)) }) {
                    repeat(3) { i -> drawLine(Color(0xFFC9B6A3), Offset(20f + i * 8f, 11f), Offset(20f + i * 8f, 3f), strokeWidth = 3f, cap = StrokeCap.Round) }
                }
            }
            LiteKind.Retail -> {
                drawPath(Path().apply { moveTo(8f, 22f); lineTo(52f, 22f); lineTo(46f, 46f); lineTo(14f, 46f); close() }, p.primary)
                drawArc(p.primaryDark, 180f, 180f, false, Offset(18f, 8f), Size(24f, 26f), style = Stroke(width = 3f))
                // Both items rise and fall by ±1.5 units while the bag shape and its arc stay
                // still.
                withTransform({ translate(0f, 1.5f * wave(t)) }) {
                    roundRect(Color(0xFFFFAB00), 16f, 14f, 10f, 10f, 2f)
                    roundRect(Color(0xFFE8684A), 30f, 12f, 10f, 12f, 2f)
                }
            }
        }
    }
}

@Composable
fun PinDrop(modifier: Modifier = Modifier) {
    Art(40.dp, 52.dp, 40f, 52f, modifier, periodMs = 3000) { t ->
        val drop = if (t < 0.55f) -50f * (1f - t / 0.55f) else if (t < 0.7f) -6f * sin((t - 0.55f) / 0.15f * PI).toFloat() else 0f
        // The shadow is drawn outside the transform, so it stays on the ground while the pin
        // moves.
        drawOval(Color(0x33141A24), Offset(8f, 46f), Size(24f, 6f))
        withTransform({ translate(0f, drop) }) {
            drawPath(Path().apply {
                // The path runs from the tip at (20, 46) to the left side. It follows the upper
                // half of the 40x40 circle (180° sweeping through 270°, which points up) and
                // curves back to the tip.
                moveTo(20f, 46f); cubicTo(15f, 36f, 0f, 26f, 0f, 20f); arcTo(Rect(0f, 0f, 40f, 40f), 180f, 180f, false)
                cubicTo(40f, 26f, 25f, 36f, 20f, 46f); close()
            }, Color(0xFFD1361F))
            drawCircle(Color.White, 8f, Offset(20f, 20f))
        }
    }
}

@Composable
fun TablesArt() {
    val p = LocalSignUpPalette.current
    Art(230.dp, 96.dp, 230f, 96f, periodMs = 6000) { t ->
        val groups = listOf(
            listOf(24f to Color(0xFFFFAB00), 52f to p.face),
            listOf(114f to Color(0xFF1F5FD1)),
            emptyList(),
        )
        // The tables pop in one after another, at 0.06, 0.11 and 0.16 of the period. Each takes
        // 0.1 of the period to grow.
        repeat(3) { i ->
            val start = 0.06f + 0.05f * i
            // Before its start time a table has p2 = 0, so its scale is 0 and it is invisible.
            val p2 = ((t - start) / 0.1f).coerceIn(0f, 1f)
            // Scale is p2 × 1.15 until p2 reaches 1, then exactly 1, giving a slight overshoot
            // that snaps back. Table 0 at t = 0.155 has p2 = 0.95 and scale about 1.09, and from t
            // = 0.16 its scale is 1.
            val s = if (p2 < 1f) { val x = p2.coerceIn(0f, 1f); x * 1.15f } else 1f
            val x = 10f + i * 76f
            withTransform({ scale(s, s, Offset(x + 28f, 50f)) }) {
                roundRect(p.primary, x, 30f, 56f, 10f, 5f)
                drawRect(p.primary, Offset(x + 8f, 40f), Size(5f, 26f)); drawRect(p.primary, Offset(x + 43f, 40f), Size(5f, 26f))
                // The guest circle x values are absolute view-box coordinates, not offsets from x.
                // 24 and 52 fall over table 0 (x 10..66), and 114 falls over table 1 (x 86..142).
                // They scale with their table.
                groups[i].forEach { (cx, color) -> drawCircle(color, 9f, Offset(cx, 20f)) }
            }
        }
        // The floor line is drawn outside the scaling, so it is visible for the whole period.
        drawLine(Color(0xFFEADCD9), Offset(0f, 80f), Offset(230f, 80f), strokeWidth = 4f)
    }
}

@Composable
fun OwnerArt() {
    val p = LocalSignUpPalette.current
    Art(170.dp, 112.dp, 170f, 112f) { t ->
        drawCircle(p.light, 50f, Offset(85f, 60f))
        drawPath(Path().apply {
            moveTo(50f, 112f); cubicTo(53f, 88f, 66f, 78f, 85f, 78f); cubicTo(104f, 78f, 117f, 88f, 120f, 112f); close()
        }, p.primary)
        drawPath(Path().apply {
            moveTo(56f, 78f); lineTo(56f, 58f)
            cubicTo(56f, 34f, 69f, 20f, 85f, 20f); cubicTo(101f, 20f, 114f, 34f, 114f, 58f)
            lineTo(114f, 78f); close()
        }, p.primaryDark)
        drawOval(Color(0xFFC98D63), Offset(69f, 37f), Size(32f, 38f))
        drawCircle(p.ink, 2f, Offset(79f, 54f)); drawCircle(p.ink, 2f, Offset(91f, 54f))
        drawArc(p.ink, 20f, 140f, false, Offset(79f, 58f), Size(12f, 8f), style = Stroke(width = 2f, cap = StrokeCap.Round))
        // The pivot (137, 54) is next to the small circle at (137, 53). The group tilts by up to
        // 3° and shifts by up to 3 units in step with the tilt.
        withTransform({ rotate(wave(t) * 3f, Offset(137f, 54f)); translate(0f, wave(t) * 3f) }) {
            drawArc(Color(0xFF7A4B00), 180f, 180f, false, Offset(127f, 23f), Size(20f, 20f), style = Stroke(width = 4f))
            roundRect(Color(0xFFFFAB00), 120f, 40f, 34f, 28f, 5f)
            drawCircle(Color(0xFF7A4B00), 4f, Offset(137f, 53f))
        }
    }
}

@Composable
fun MenuBoardArt(modifier: Modifier = Modifier, width: Dp, height: Dp = 170.dp) {
    Art(width, height, 320f, 170f, modifier, periodMs = 2400) { t ->
        roundRect(Color(0xFF7A4B2A), 0f, 0f, 320f, 170f, 16f)
        roundRect(Color(0xFF22302A), 6f, 6f, 308f, 158f, 12f)
        roundRect(Color(0xFFFFAB00), 130f, 20f, 60f, 8f, 4f)
        // There are five rows, each a left bar of varying width plus a fixed 40-wide bar at x 254.
        // The rows are spaced 22 apart, from y 44 to y 132.
        val widths = listOf(120f, 140f, 80f, 70f, 110f)
        widths.forEachIndexed { i, w ->
            val y = 44f + 22f * i
            roundRect(Color(0xFFF4F1E8), 24f, y, w, 7f, 3.5f)
            roundRect(Color(0xFFF4F1E8), 254f, y, 40f, 7f, 3.5f)
        }
        // scan is a triangle wave: it rises from 0 to 1 over the first half of the period and
        // falls back over the second. The bar therefore sweeps y from 12 to 152 and back; t = 0.25
        // puts it at y 82.
        val scan = if (t < 0.5f) t * 2f else (1f - t) * 2f
        val y = 12f + scan * 140f
        drawRect(Color(0xFFFFAB00), Offset(6f, y), Size(308f, 4f))
        // The 12-tall translucent band spans y - 4 to y + 8, centred on the 4-tall solid line at
        // y..y + 4.
        drawRect(Color(0x55FFAB00), Offset(6f, y - 4f), Size(308f, 12f))
    }
}

@Composable
fun RiderHero(modifier: Modifier = Modifier, width: Dp, height: Dp) {
    val p = LocalSignUpPalette.current
    Art(width, height, 342f, 210f, modifier, periodMs = 2600) { t ->
        drawRect(Brush.verticalGradient(listOf(Color(0xFFE2492F), Color(0xFFC2301B)), 0f, 210f), Offset.Zero, Size(342f, 210f))
        drawRect(p.khaiRedDark, Offset(0f, 159f), Size(342f, 22f))
        // The dash pattern starts up to 40 units left of 0 and shifts left as t grows. Because the
        // shift wraps at the 40-unit dash spacing, the restart at t = 0 has no visible jump; t =
        // 0.5 starts at -20.
        var x = -((t * 40f) % 40f)
        while (x < 342f) { drawLine(Color.White.copy(alpha = 0.6f), Offset(x, 170f), Offset(x + 20f, 170f), strokeWidth = 3f); x += 40f }
        // Two strokes are offset by 0.3 of a period. Each rises 10 units while its alpha falls
        // linearly from 0.7 to 0.
        repeat(2) { i ->
            val seg = (0.3f * i + t) % 1f
            val bx = 70f + 22f * i
            drawPath(Path().apply { moveTo(bx, 50f - 10f * seg); cubicTo(bx, 40f - 10f * seg, bx + 8f, 40f - 10f * seg, bx + 8f, 30f - 10f * seg) }, Color.White.copy(alpha = 0.7f * (1f - seg)), style = Stroke(width = 5f, cap = StrokeCap.Round))
        }
        drawPath(Path().apply { moveTo(40f, 64f); lineTo(140f, 64f); arcTo(Rect(40f, 30f, 140f, 98f), 0f, 180f, false); close() }, Color.White)
        drawCircle(Color(0xFFFFAB00), 7f, Offset(110f, 70f))
        drawLine(Color(0xFF2E9E6A), Offset(60f, 72f), Offset(80f, 72f), strokeWidth = 5f, cap = StrokeCap.Round)
        smile(62f, 118f, 0.2f, Color.White)
        // The group's coordinates are relative to (196, 104), and its x moves between 166 and 226
        // with wave(t). The wheel centres land at view-box y 160, on the dark band that spans
        // 159..181.
        withTransform({ translate(196f + 30f * wave(t), 104f) }) {
            drawCircle(Color(0xFF191919), 16f, Offset(0f, 56f)); drawCircle(Color.White, 6f, Offset(0f, 56f))
            drawCircle(Color(0xFF191919), 16f, Offset(76f, 56f)); drawCircle(Color.White, 6f, Offset(76f, 56f))
            drawPath(Path().apply {
                moveTo(-10f, 46f); lineTo(34f, 46f); lineTo(48f, 22f); lineTo(68f, 22f); lineTo(78f, 56f); lineTo(64f, 56f); close()
            }, Color(0xFFFFAB00))
            roundRect(Color(0xFF191919), -14f, 8f, 38f, 34f, 5f)
            drawCircle(Color(0xFF191919), 13f, Offset(40f, 2f))
            roundRect(Color(0xFFFFAB00), 32f, -3f, 16f, 7f, 3.5f)
        }
    }
}

@Composable
fun FinishArt() {
    val p = LocalSignUpPalette.current
    Art(160.dp, 150.dp, 160f, 150f, periodMs = 2000) { t ->
        drawCircle(p.primary.copy(alpha = 0.35f * (1f - t)), 30f + 46f * t, Offset(80f, 75f), style = Stroke(width = 4f))
        drawCircle(p.light, 56f, Offset(80f, 75f))
        phone(58f, 26f, 44f, 98f, p.light2)
        // The open check path is stroked, not filled, over the phone's screen.
        drawPath(Path().apply { moveTo(68f, 72f); lineTo(77f, 81f); lineTo(93f, 62f) }, p.primary, style = Stroke(width = 6f, cap = StrokeCap.Round))
    }
}

@Composable
fun RetailTypeArt(type: RetailType) {
    val p = LocalSignUpPalette.current
    // A 40x34 dp size over a 76x64 box gives sx ≈ 0.526 and sy ≈ 0.531.
    Art(40.dp, 34.dp, 76f, 64f) { t ->
        when (type) {
            RetailType.Grocery -> {
                // The bobbing items are drawn before the basket and its rim, so the basket covers
                // their lower parts.
                withTransform({ translate(0f, 2f * wave(t)) }) {
                    drawCircle(Color(0xFFE8684A), 10f, Offset(24f, 18f))
                    roundRect(Color(0xFFFFAB00), 36f, 4f, 12f, 22f, 3f)
                    drawOval(Color(0xFFFFE08A), Offset(47f, 11f), Size(14f, 18f))
                }
                drawPath(Path().apply { moveTo(8f, 26f); lineTo(68f, 26f); lineTo(62f, 58f); lineTo(14f, 58f); close() }, p.primary)
                roundRect(p.primaryDark, 4f, 22f, 68f, 8f, 4f)
            }
            RetailType.MiniMart -> {
                roundRect(Color(0xFFDCE7FB), 6f, 20f, 64f, 40f, 4f)
                drawPath(Path().apply { moveTo(4f, 20f); lineTo(72f, 20f); lineTo(66f, 6f); lineTo(10f, 6f); close() }, Color(0xFF1F5FD1))
                drawRect(Color(0xFF1F5FD1), Offset(14f, 30f), Size(20f, 30f))
                roundRect(Color.White, 42f, 30f, 20f, 14f, 2f)
                repeat(3) { i -> drawCircle(Color.White, 2f, Offset(30f + i * 8f, 13f)) }
            }
            RetailType.Hardware -> {
                // Both rects rotate 30° about (36, 26), a point inside the grey bar, so they turn
                // as one piece.
                withTransform({ rotate(30f, Offset(36f, 26f)) }) {
                    roundRect(Color(0xFF8792A2), 30f, 6f, 12f, 40f, 3f)
                    roundRect(Color(0xFFE8684A), 18f, 4f, 32f, 14f, 4f)
                }
                drawCircle(Color(0xFFFFAB00), 12f, Offset(56f, 46f), style = Stroke(width = 6f))
                roundRect(Color(0xFF4A5566), 8f, 54f, 60f, 6f, 3f)
            }
            RetailType.Other -> {
                roundRect(Color(0xFF7B4FC9), 10f, 12f, 24f, 24f, 6f)
                roundRect(Color(0xFF2E9E6A), 42f, 12f, 24f, 24f, 12f)
                roundRect(Color(0xFFFFAB00), 10f, 40f, 24f, 20f, 6f)
                roundRect(Color(0xFFE8684A), 42f, 40f, 24f, 20f, 6f)
            }
        }
    }
}
