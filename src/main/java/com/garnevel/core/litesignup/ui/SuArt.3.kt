package com.garnevel.core.litesignup.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

private val INK = Color(0xFF141A24)
private val GREEN = Color(0xFF2E9E6A)

/** 6-digit code bubble beside a phone. Theme-colored. */
@Composable
fun CodeBubbleArt(
    bubble: Color,
    width: Dp = 350.dp,
    height: Dp = 170.dp,
) {
    val theme = LocalSignUpPalette.current
    SuArt(width, height, 350.dp, 170.dp) { m ->
        dot(175f, 88f, 76f, theme.light2) // soft circular backdrop
        translate(130f, 16f) {
            phoneFrame(90f, 150f)
            // The screen is inset evenly inside the frame: 5 + 80 + 5 = 90 wide, 9 + 132 + 9 = 150
            // tall.
            box(5f, 9f, 80f, 132f, 0f, theme.light)
        }
        // sliding speech bubble with the code
        translate(m.slideX(), 0f) {
            val a = m.slideA()
            box(168f, 44f, 150f, 50f, 16f, bubble, a)
            // The tail starts at y 92, 2 units above the bubble's bottom edge (44 + 50 = 94), so
            // the two overlap with no seam.
            fill("M180 92l-6 14 18-14z", bubble, a)
            label("482913", 243f, 76f, 22f, Color.White, true, letterSpacing = 3f, alpha = a)
        }
        // bobbing check
        translate(0f, m.bob(600)) {
            dot(70f, 60f, 20f, Color.White)
            line("M60 60l7 7 13-14", theme.primary, 4f)
        }
    }
}

/** Map with a dropping pin and a scaled ring under it. Theme-colored. */
@Composable
fun MapArt(
    width: Dp = 350.dp,
    height: Dp = 200.dp,
) {
    val theme = LocalSignUpPalette.current
    SuArt(width, height, 350.dp, 200.dp) { m ->
        drawRect(Color(0xFFE8EDE4), Offset.Zero, Size(350f, 200f)) // land
        fill("M0 150c60-20 100 10 160-6s120-40 190-20v76H0z", Color(0xFFB9DAF8))
        box(250f, 16f, 84f, 56f, 12f, Color(0xFFBFE6D1))
        dot(272f, 38f, 8f, GREEN)
        dot(298f, 48f, 10f, GREEN)
        drawRect(Color.White, Offset(0f, 86f), Size(350f, 18f)) // road
        drawRect(Color.White, Offset(200f, 0f), Size(16f, 150f))
        val block = Color(0xFFDDE2EA)
        box(20f, 20f, 16f, 22f, 3f, block)
        box(58f, 16f, 40f, 28f, 3f, block)
        box(112f, 20f, 34f, 56f, 3f, block)
        box(152f, 36f, 40f, 40f, 3f, block)
        box(226f, 112f, 40f, 28f, 3f, block)
        box(20f, 112f, 60f, 26f, 3f, block)
        // The shadow stays outside the drop translate, so it stays put while the pin falls.
        oval(168f, 88f, 10f, 4f, INK, 0.2f) // pin shadow
        // It scales about the pin tip (168, 88), so the ring grows in place under the pin.
        scale(m.ringScale(), Offset(168f, 88f)) {
            dot(168f, 88f, 10f, theme.primary, m.ringAlpha() * 0.35f)
        }
        translate(0f, m.dropY()) {
            val a = m.dropA()
            fill("M168 88c-4-8-18-20-18-32a18 18 0 0 1 36 0c0 12-14 24-18 32z", theme.primary, a)
            dot(168f, 56f, 10f, Color.White, a)
            fill("M162 56h12l-1-5h-10zM163 56v6h10v-6", theme.primary, a)
        }
    }
}

/** Small flag badge: TH tricolor, otherwise a simplified striped flag with a canton and a dot. */
@Composable
fun FlagArt(
    country: String,
) {
    SuArt(22.dp, 14.dp, 22.dp, 14.dp) { _ ->
        if (country == "TH") {
            drawRect(Color(0xFFA51931), Offset.Zero, Size(22f, 14f)) // field
            // The stripes are symmetric: 2.3 + 9.4 + 2.3 = 14 and 4.7 + 4.6 + 4.7 = 14.
            drawRect(Color.White, Offset(0f, 2.3f), Size(22f, 9.4f))
            drawRect(Color(0xFF2D2A4A), Offset(0f, 4.7f), Size(22f, 4.6f))
        } else {
            drawRect(Color.White, Offset.Zero, Size(22f, 14f))
            for (i in 0 until 3) {
                drawRect(Color(0xFFCC0001), Offset(0f, i * 4.6f), Size(22f, 2.3f))
            }
            // The canton is drawn after the stripes so it covers them.
            drawRect(Color(0xFF010066), Offset(0f, 0f), Size(11f, 8f))
            dot(5f, 4f, 2.4f, Color(0xFFFFCC00))
        }
    }
}
