package com.garnevel.core.litesignup.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.res.imageResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.garnevel.core.litesignup.R

private val RIDER = Color(0xFF191919)

/** The setup code card slides over to the rider avatar. */
@Composable
fun SetupCodeArt(width: Dp = 350.dp, height: Dp = 200.dp) {
    val p = LocalSignUpPalette.current
    val liteIcon = ImageBitmap.imageResource(R.drawable.lsu_khaid_lite_icon)
    SuArt(width, height, 350f, 200f) { m ->
        // Ambient glow behind the scene.
        dot(175f, 104f, 88f, p.light2)

        // Code card sliding and fading.
        translate(m.slideX(), 0f) {
            // The card and its label read one alpha, so they fade together.
            val a = m.slideA()
            // The card spans x 20–148, so the label at x 84 is centred on it. The connector runs
            // 152–192, just short of the avatar at x 196.
            box(20f, 70f, 128f, 56f, 14f, RIDER, a)
            label("K7M-X9P", 84f, 105f, 19f, Color.White, true, tracking = 1.5f, alpha = a)
        }

        // Travelling connector to the rider.
        line(
            "M152 98h40", p.primary, 5f,
            pathEffect = PathEffect.dashPathEffect(floatArrayOf(8f, 8f), m.flow())
        )

        // Rider avatar — floats gently.
        translate(196f, 46f) {
            // Scaling about the avatar's top-left corner grows it right and down only, so the
            // 100-unit tile spans about 104 units.
            scale(1.04f, 1.04f, Offset.Zero) {
                translate(0f, m.bob()) {
                    // The shadow is drawn before the clip and sits 3 units lower, so its bottom
                    // edge shows below the clipped icon.
                    box(0f, 3f, 100f, 100f, 24f, p.primaryDark.copy(alpha = 0.18f))
                    val path = Path()
                    path.addRoundRect(RoundRect(0f, 0f, 100f, 100f, CornerRadius(24f, 24f)))
                    // Clipping to the same 24-radius rect as the shadow keeps the icon's corners
                    // in line with the shadow's corners.
                    clipPath(path, ClipOp.Intersect) {
                        drawImage(
                            image = liteIcon, dstOffset = IntOffset.Zero, dstSize = IntSize(100, 100),
                            filterQuality = FilterQuality.High
                        )
                    }
                }
            }
        }

        // Restaurant badge pops in.
        val pop = m.pop(1200)
        // The pivot is the badge centre, so the pop grows from the middle of the white dot.
        scale(pop, pop, Offset(300f, 44f)) {
            dot(300f, 44f, 22f, Color.White)
            translate(300f, 44f) {
                scale(0.32f, 0.32f, Offset.Zero) {
                    restaurantGlyph(m, "8")
                }
            }
        }
    }
}
