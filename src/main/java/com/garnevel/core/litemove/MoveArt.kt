/*
 * Draws two looping illustrations. Each is a fixed-height Box whose full-size Canvas paints
 * animated connector art beneath icon images placed by offsets. The first animates a dashed line
 * between a caller-supplied icon on the left and a bundled drawable on the right, with a check
 * badge in the middle. The second moves three small cards along a dashed curve from the caller's
 * icon toward a rounded white shape that carries a check badge. Both draw lambdas read their
 * animated State only while drawing, so frame updates invalidate drawing rather than
 * recomposition.
 */
package com.garnevel.core.litemove

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

@Composable
fun SheetArt(oldIcon: Painter, modifier: Modifier = Modifier) {
    // The dash phase climbs linearly from 0 to 24 pixels every 1000 ms, then jumps back to 0 under
    // the default restart mode.
    val transition = rememberInfiniteTransition("moveFlow")
    val dashes = transition.animateFloat(
        0f, 24f,
        animationSpec = infiniteRepeatable(tween(1000, easing = LinearEasing)),
        label = "dashes",
    )

    Box(modifier = modifier.fillMaxWidth().height(140.dp)) {
        Canvas(
            modifier = Modifier.fillMaxSize(),
            onDraw = remember(dashes) {
                {
                    val centerY = size.height / 2f
                    // The dashed line spans 38 dp either side of the centre, so on a 360 dp wide
                    // canvas it runs from x = 142 dp to x = 218 dp.
                    val source = size.width / 2f - 38.dp.toPx()
                    val target = size.width / 2f + 38.dp.toPx()

                    // Dashes and gaps are each 8 dp long, and shifting the phase by dashes.value
                    // slides the pattern along the line.
                    drawLine(
                        MoveColors.primary,
                        Offset(source, centerY),
                        Offset(target, centerY),
                        strokeWidth = 4.dp.toPx(),
                        cap = StrokeCap.Round,
                        pathEffect = PathEffect.dashPathEffect(
                            floatArrayOf(8.dp.toPx(), 8.dp.toPx()),
                            dashes.value,
                        ),
                    )

                    // Drawn after the line, so the 14 dp badge covers the line's middle.
                    drawCircle(
                        MoveColors.green,
                        radius = 14.dp.toPx(),
                        center = Offset(size.width / 2f, centerY),
                    )

                    // Three points form a check mark inside the badge: from 6 dp left of centre,
                    // down to 4 dp below, then up to 7 dp right and 5 dp above.
                    val path = Path().apply {
                        val iconCenter = Offset(size.width / 2f, centerY)
                        moveTo(iconCenter.x - 6.dp.toPx(), iconCenter.y)
                        lineTo(iconCenter.x - 2.dp.toPx(), iconCenter.y + 4.dp.toPx())
                        lineTo(iconCenter.x + 7.dp.toPx(), iconCenter.y - 5.dp.toPx())
                    }
                    drawPath(path, Color.White, style = Stroke(width = 3.dp.toPx(), cap = StrokeCap.Round))
                }
            },
        )

        // The left tile is 92 dp, centred 90 dp left of the middle, so its right edge is at 44 dp
        // and leaves a 6 dp gap before the line's start at 38 dp. Clipping before the background
        // rounds the blush fill.
        Box(
            modifier = Modifier
                .align(Alignment.Center)
                .offset(x = (-90).dp)
                .size(92.dp)
                .clip(RoundedCornerShape(24.dp))
                .background(MoveColors.blush),
        ) {
            Image(
                painter = oldIcon,
                contentDescription = null,
                modifier = Modifier
                    .fillMaxSize()
                    .clip(RoundedCornerShape(24.dp)),
                contentScale = ContentScale.Fit,
            )
        }

        // The 96 dp right icon is centred 90 dp right of the middle, so its left edge is at 42 dp,
        // 4 dp past the line's end.
        Image(
            painter = painterResource(R.drawable.litemove_khaid_lite),
            contentDescription = null,
            modifier = Modifier
                .align(Alignment.Center)
                .offset(x = 90.dp)
                .size(96.dp)
                .clip(RoundedCornerShape(24.dp))
                .background(Color.White),
        )
    }
}

@Composable
fun SalesArt(oldIcon: Painter, modifier: Modifier = Modifier) {
    // progress runs from 0 to 1 every 2400 ms and restarts, and it drives the cards' positions.
    val transition = rememberInfiniteTransition("salesTransfer")
    val progress = transition.animateFloat(
        0f,
        1f,
        animationSpec = infiniteRepeatable(
            tween(2400, easing = LinearEasing),
            repeatMode = RepeatMode.Restart,
        ),
        label = "sales",
    )

    Box(modifier = modifier.fillMaxWidth().height(160.dp)) {
        Canvas(
            modifier = Modifier.fillMaxSize(),
            onDraw = remember(progress) {
                {
                    // Drawn in a 350x190 design space scaled to the canvas.
                    val sx = size.width / 350f
                    // sx and sy are independent, so the art stretches to the canvas aspect ratio;
                    // a 700 by 320 pixel canvas gives sx 2 and sy about 1.68.
                    val sy = size.height / 190f

                    withTransform({
                        // Scaling about the origin maps design coordinates directly, and every
                        // stroke width and radius below scales with them.
                        scale(sx, sy, pivot = Offset.Zero)
                    }) {
                        drawCircle(MoveColors.blush, radius = 80f, center = Offset(175f, 100f))

                        // A closed outline of rounded lobes spanning roughly x 198 to 305 and y 16
                        // to 85.
                        drawPath(
                            path = Path().apply {
                                moveTo(224f, 54f)
                                cubicTo(224f, 26f, 260f, 16f, 272f, 41f)
                                cubicTo(305f, 41f, 305f, 85f, 272f, 85f)
                                lineTo(224f, 85f)
                                cubicTo(198f, 85f, 198f, 54f, 224f, 54f)
                                close()
                            },
                            color = Color.White,
                        )

                        // The dashed track starts at (102, 112) and ends at (225, 66), the same
                        // endpoints the cards travel between.
                        drawPath(
                            Path().apply {
                                moveTo(102f, 112f)
                                cubicTo(170f, 112f, 180f, 70f, 225f, 66f)
                            },
                            MoveColors.green,
                            style = Stroke(width = 3f, pathEffect = PathEffect.dashPathEffect(floatArrayOf(7f, 7f))),
                        )

                        // Adding index/3 and wrapping with % 1 spaces the three cards a third of a
                        // cycle apart, so at progress 0.5 they sit at along 0.5, 0.833 and 0.167.
                        repeat(3) { index ->
                            val along = (progress.value + index / 3f) % 1f
                            // x moves linearly from 102 to 225 as along goes from 0 to 1.
                            val x = 123f * along + 102f
                            // y eases with the smoothstep t²(3 − 2t) from 112 to 66; at along 0.5
                            // the factor is 0.5, which gives x = 163.5 and y = 89.
                            val y = 112f - along * along * (3f - along * 2f) * 46f

                            // The 20 by 14 card has its left edge at x and spans y − 8 to y + 6;
                            // the white stroke at y − 2 marks its face.
                            drawRoundRect(
                                MoveColors.green,
                                topLeft = Offset(x, y - 8f),
                                size = Size(20f, 14f),
                                cornerRadius = CornerRadius(3f, 3f),
                            )
                            drawLine(
                                Color.White,
                                Offset(x + 4f, y - 2f),
                                Offset(x + 15f, y - 2f),
                                strokeWidth = 2f,
                            )
                        }

                        // The badge and its check are drawn after the cards, so they stay on top;
                        // the check runs from (259, 64) down to (263, 68) and up to (271, 59).
                        drawCircle(MoveColors.green, radius = 13f, center = Offset(265f, 64f))
                        drawPath(
                            Path().apply {
                                moveTo(259f, 64f)
                                lineTo(263f, 68f)
                                lineTo(271f, 59f)
                            },
                            Color.White,
                            style = Stroke(width = 3f, cap = StrokeCap.Round),
                        )
                    }
                }
            },
        )

        // The icon is placed in dp outside the scaled canvas, 32 dp from the start edge and 18 dp
        // below centre, so its position does not follow the design-space scaling.
        Image(
            painter = oldIcon,
            contentDescription = null,
            modifier = Modifier
                .align(Alignment.CenterStart)
                .offset(x = 32.dp, y = 18.dp)
                .size(74.dp)
                .clip(RoundedCornerShape(20.dp))
                .background(Color.White),
        )
    }
}
