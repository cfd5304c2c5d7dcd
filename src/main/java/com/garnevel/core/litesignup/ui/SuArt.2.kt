package com.garnevel.core.litesignup.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.unit.Dp
import com.garnevel.core.liteui.LitePalette

private val INK = Color(0xFF141A24)
private val KD = Color(0xFFD1361F)
private val KD_DARK = Color(0xFFA82512)
private val RIDER = Color(0xFF191919)
private val RIDER2 = Color(0xFF2B2B2B)
private val AMBER = Color(0xFFF2A93B)
private val GREEN = Color(0xFF2E9E6A)
private val WHEEL = Color(0xFFC9CFD8)

/** Food-delivery bag. */
fun DrawScope.bag() {
    fill("M4 14h44l-4 44H8z", KD) // body
    fill("M4 14h44l-1 7H5z", KD_DARK) // mouth
    line("M16 14v-4a10 10 0 0 1 20 0v4", KD_DARK, 4f, cap = StrokeCap.Butt) // handle
    line("M16 28q10 9 20 0", Color.White, 4f) // seal swoosh
}

/** Side-view delivery scooter with a carrier box. */
fun DrawScope.scooter() {
    box(4f, 18f, 38f, 32f, 6f, KD) // insulated carrier
    line("M13 36q10 8 20 0", Color.White, 4f)

    fill("M14 58h62c7 0 11-4 13-11l6-19H84l-6 17H22z", RIDER) // scooter body

    line("M95 26l7 38", RIDER, 6f) // fork
    line("M88 22h16", RIDER, 6f) // handlebar
    fill("M46 24c0-11 8-17 18-17s17 8 17 17v18H46z", RIDER2) // rider body
    line("M72 24l19 3", RIDER2, 7f) // arm to grip
    dot(65f, -2f, 12f, KD) // rider head
    fill("M66 -6h11v8H66z", RIDER)

    dot(24f, 66f, 13f, RIDER); dot(24f, 66f, 5f, WHEEL) // rear wheel
    dot(100f, 66f, 13f, RIDER); dot(100f, 66f, 5f, WHEEL) // front wheel
}

/** Shop front: canopy + awning + window + door. */
fun DrawScope.shopFront(p: LitePalette) {
    box(6f, 34f, 108f, 66f, 4f, Color.White) // building
    fill("M0 34h120l-8-26H8z", p.primaryDark) // canopy
    fill(
        "M0 34a7.5 7.5 0 0 0 15 0a7.5 7.5 0 0 0 15 0a7.5 7.5 0 0 0 15 0" +
            "a7.5 7.5 0 0 0 15 0a7.5 7.5 0 0 0 15 0a7.5 7.5 0 0 0 15 0" +
            "a7.5 7.5 0 0 0 15 0a7.5 7.5 0 0 0 15 0",
        AMBER
    ) // awning scallop
    box(16f, 52f, 40f, 30f, 3f, p.light2) // window
    box(70f, 52f, 32f, 48f, 3f, p.primaryDark) // door
    dot(96f, 78f, 2.5f, Color.White) // door knob
}

private inline fun DrawScope.phoneFrame(w: Float, h: Float) {
    box(0f, 0f, w, h, 14f, INK)
    box(5f, 9f, w - 10f, h - 18f, 9f, Color.White)
}

/** Welcome hero: shop front, phone, bag and scooter on a road. */
@Composable
fun WelcomeArt(width: Dp, height: Dp) {
    val p = localSignUpPalette.current

    SuArt(
        width = width,
        height = height,
        vbW = 390f,
        vbH = 380f
    ) { m ->
        // Background.
        drawRect(p.primary, Offset.Zero, Size(390f, 380f))

        // Glow behind the hero.
        dot(195f, 170f, 140f, p.heroTop) // soft glow
        dot(195f, 170f, 96f, lerpColor(p.primary, p.heroTop, 0.55f))

        // Pulsing accent dots.
        scale(m.pulse(), Offset(70f, 70f)) { dot(70f, 70f, 5f, AMBER) }
        scale(m.pulse(900), Offset(330f, 96f)) { dot(330f, 96f, 4f, p.light2) }
        scale(m.pulse(1500), Offset(300f, 40f)) { dot(300f, 40f, 3f, AMBER) }

        // Shop front, scaled 1.25.
        translate(120f, 70f) {
            // The pivot at zero keeps the top-left corner at (120, 70). A centre pivot would shift
            // the art. The 120-wide shop grows to 150, spanning x 120 to 270.
            scale(1.25f, Offset.Zero) { shopFront(p) }
        }

        // Phone.
        translate(170f, 150f) {
            phoneFrame(64f, 110f)
            // Matches the screen inset in phoneFrame, so this content uses screen coordinates. The
            // screen is 54 by 92.
            translate(5f, 9f) {
                drawRect(p.primary, Offset.Zero, Size(54f, 24f))
                box(6f, 32f, 42f, 8f, 3f, p.light2)
                box(6f, 46f, 30f, 8f, 3f, p.light2)
                box(6f, 66f, 42f, 18f, 9f, p.primary)
            }
        }

        // Bobbing bag, scaled 1.3.
        val float = m.bob()
        // The bob is applied outside the position and scale, so its offset is in view-box units
        // and is not multiplied by 1.3.
        translate(top = float) {
            translate(40f, 170f) {
                scale(1.3f, Offset.Zero) { bag() }
            }
        }
        // Check-mark badge, bobbing out of phase with the bag.
        translate(top = m.bob(900)) {
            dot(330f, 200f, 26f, Color.White)
            line("M318 200l8 8 16-17", GREEN, 5f)
        }

        // Road strip.
        drawRect(p.primaryDark, Offset(0f, 318f), Size(390f, 62f))
        // Dashes repeat every 80 units and run to 440, past the 390-wide view box.
        translate(left = m.road()) { line("M0 349h40M80 349h40M160 349h40M240 349h40M320 349h40M400 349h40", p.light2, 4f) }

        // Scooter, scaled 0.62, driving along.
        translate(left = m.drive()) {
            translate(0f, 262f) {
                // The scooter spans y from -14 (head) to 79 (wheel bottoms). At 0.62 that becomes
                // about 253 to 311 after the 262 shift, so it sits just above the road at 318.
                scale(0.62f, Offset.Zero) { scooter() }
            }
        }
    }
}

/**
 * Blends each channel linearly and always forces alpha to 1. For example, red 0.2 toward 0.6 at t
 * = 0.55 gives 0.42.
 */
private fun lerpColor(a: Color, b: Color, t: Float): Color {
    return Color(
        red = a.red + (b.red - a.red) * t,
        green = a.green + (b.green - a.green) * t,
        blue = a.blue + (b.blue - a.blue) * t,
        alpha = 1f
    )
}
