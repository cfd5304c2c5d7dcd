package com.garnevel.core.litesignup.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

private val INK = Color(0xFF141A24)
private val AMBER = Color(0xFFF2A93B)
private val GREEN = Color(0xFF2E9E6A)

@Composable fun PickupShelfArt(width: Dp = 350.dp, height: Dp = 200.dp) {
    val p = localSignUpPalette.current
    SuArt(width, height, 350f, 200f) { m ->
        box(0f, 0f, 350f, 200f, 22f, p.light2)
        box(30f, 120f, 290f, 12f, 4f, p.primaryDark)
        drawRect(p.primaryDark, Offset(40f, 132f), Size(10f, 50f))
        drawRect(p.primaryDark, Offset(300f, 132f), Size(10f, 50f))
        listOf(52f to ("K050" to 0), 148f to ("K051" to 600), 244f to ("K052" to 1_200)).forEach { (x, o) ->
            val y = m.bob(o.second) + 56f
            translate(x, y) {
                bag()
                box(12f, 38f, 28f, 12f, 3f, Color.White)
                label(o.first, 26f, 47.5f, 9f, INK, true)
            }
        }
        val pop = m.pop(900)
        // Scale about the dot's own centre so it pops in place; around the origin it would slide
        // in from the corner.
        withTransform({ scale(pop, pop, Offset(300f, 40f)) }) {
            dot(300f, 40f, 22f, Color.White)
            line("M300 28v12l8 5", p.primary, stroke = 4f)
        }
    }
}

/**
 * The shift is half of 84 by 64, so a plate drawn around the origin sits centred.
 */
@Composable fun PlateArt() = SuArt(84.dp, 64.dp, 84f, 64f, shiftX = -42f, shiftY = -32f) { _ -> plate() }

@Composable fun TraysArt(width: Dp = 350.dp, height: Dp = 190.dp) {
    val p = localSignUpPalette.current
    SuArt(width, height, 350f, 190f) { m ->
        box(0f, 0f, 350f, 190f, 22f, p.light2)
        listOf(Triple(30f, 124f, Color(0xFFC2453D)), Triple(92f, 131f, GREEN), Triple(154f, 138f, AMBER), Triple(216f, 145f, Color(0xFF7A3B1C))).forEach { (x, h, c) ->
            box(x, 120f, 54f, 34f, 6f, Color.White)
            boxLine(x, 120f, 54f, 34f, 6f, Color(0xFFEADCD9), 2f)
            // Fill spans h down to 150, four above the tray bottom at 154: h 124 gives 26, h 145
            // gives 5.
            box(x + 4f, h, 46f, 150f - h, 4f, c)
        }
        translate(175f, 64f) {
            dot(0f, 0f, 40f, Color.White)
            ring(0f, 0f, 37f, p.primary, 6f)
            // Masks the dial from twelve o'clock clockwise to 120 degrees, where 34.6, 20 lies on
            // the radius-40 circle.
            fill("M0 -40A40 40 0 0 1 34.6 20L0 0z", p.light2)
            withTransform({ rotate(m.spin(), Offset.Zero) }) { line("M0 0v-28", INK, stroke = 4f) }
            dot(0f, 0f, 5f, INK)
        }
    }
}
