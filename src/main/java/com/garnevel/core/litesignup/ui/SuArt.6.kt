package com.garnevel.core.litesignup.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

private val INK = Color(0xFF141A24)       // ink colour
private val RING = Color(0xFFD1361F)      // ring and chip accent (red)
private val AMBER = Color(0xFFF2A93B)     // chip accent (amber)
private val GREEN = Color(0xFF2E9E6A)     // "live" green
private val TEAL = Color(0xFF0E7C8F)      // chip accent (teal)

// ───────────────────────────────────────────────────────────────────────────
//  Animated live artwork
// ───────────────────────────────────────────────────────────────────────────

@Composable
fun LiveArt(liveText: String, live: Boolean, width: Dp = 350.dp, height: Dp = 250.dp) {
    val p = LocalSignUpPalette.current
    // Rebuilt only when the text, live state or palette changes; the motion arrives on each frame.
    val draw: DrawScope.(Motion) -> Unit = remember(liveText, live, p) { { m ->
        // Soft backdrop glow.
        dot(175f, 130f, 104f, Color(0xFFFDE3DC))
        // Pulsing ring: scales and fades with the motion.
        val t = m.ringScale()
        scale(t, t, Offset(175f, 130f)) {
            dot(175f, 130f, 104f, RING, m.ringAlpha() * 0.25f)
        }

        // Coloured chips falling with staggered delays while live, each spinning and fading.
        if (live) {
            // Each pair is an x position and the delay handed to fallY, fallR and fallA, so chips
            // fall out of step.
            val chips = listOf(
                30f to 0, 80f to 600, 130f to 1200, 190f to 300,
                240f to 1600, 290f to 900, 330f to 2100,
            )
            // Indexed by chip position, so this list needs at least as many entries as chips
            // (seven each).
            val chipColors = listOf(AMBER, RING, GREEN, Color(0xFFA83630),
                AMBER, TEAL, RING)
            chips.forEachIndexed { ci, (cx2, delay) ->
                val fy = m.fallY(delay)
                translate(0f, fy) {
                    // Spin while it falls.
                    val fr = m.fallR(delay)
                    // The pivot (cx2 + 4, 6) is the centre of the 8×12 chip drawn at (cx2, 0), so
                    // each chip spins in place while the outer translate moves it down.
                    rotate(fr, Offset(cx2 + 4f, 6f)) {
                        box(cx2, 0f, 8f, 12f, 2f, chipColors[ci], m.fallA(delay))
                    }
                }
            }
        }

        // Shop front in the middle, scaled up.
        translate(100f, 52f) { scale(1.25f, 1.25f, Offset.Zero) { shopFront(p) } }

        // Status pill popping in, green while live.
        val pop = m.pop(600)
        // The pivot (175, 214) is the pill's centre: 122 + 106/2 and 196 + 36/2, so it grows from
        // the middle.
        scale(pop, pop, Offset(175f, 214f)) {
            // A corner radius of 18, half the 36 height, gives fully round ends.
            box(122f, 196f, 106f, 36f, 18f, if (live) GREEN else p.primary)
            label(liveText, 175f, 219f, 16f, Color.White)
        }

        // Bag bobbing on the left.
        translate(36f, 150f) { val by1 = m.bob(); translate(0f, by1) { bag() } }

        // Scooter on the right, bobbing and rocking.
        translate(250f, 150f) {
            // The pivot (57, 40) is in the scooter's own units, inside the 0.6 scale.
            scale(0.6f, 0.6f, Offset.Zero) { val by2 = m.bob2Y(); translate(0f, by2) { rotate(m.bob2R(), Offset(57f, 40f)) { scooter() } } }
        }
    } }
    // The view box matches the default size, so one unit is 1 dp at defaults.
    SuArt(width, height, vbW = 350f, vbH = 250f, motion = draw)
}

/** Static QR-code style tile for sharing. */
@Composable
fun ShareQrArt() {
    val p = LocalSignUpPalette.current
    val draw: DrawScope.(Motion) -> Unit = remember(p) { {
        // White rounded card with an edge outline.
        box(0f, 0f, 64f, 64f, 10f, Color.White)
        boxLine(0f, 0f, 64f, 64f, 10f, p.edge, sw = 1f)
        // Three finder patterns: 16×16 ink squares with a white 8×8 centre.
        listOf(8f to 8f, 40f to 8f, 8f to 40f).forEach { (fx, fy) ->
            drawRect(INK, Offset(fx, fy), Size(16f, 16f))
            // Inset by 4 on each side, leaving a 4-unit ink border round the white centre.
            drawRect(Color.White, Offset(fx + 4f, fy + 4f), Size(8f, 8f))
        }
        // Ink modules between the finders.
        listOf(30f to 30f, 42f to 42f, 50f to 34f, 34f to 48f).forEach { (mx, my) ->
            drawRect(INK, Offset(mx, my), Size(6f, 6f))
        }
    } }
    SuArt(64.dp, 64.dp, vbW = 64f, vbH = 64f, motion = draw)
}
