package com.garnevel.core.litesignup.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

private val INK = Color(0xFF141A24)
private val RING = Color(0xFFD1361F)
private val RIDER = Color(0xFF191919)
private val AMBER = Color(0xFFF2A93B)
private val GREEN = Color(0xFF2E9E6A)
private val WHEEL = Color(0xFFC9CFD8)
private val TEAL = Color(0xFF0E7C8F)
private val SKIN = Color(0xFFE9B48A)

@Composable
fun OwnerWaveArt(ownerLabel: String, width: Dp = 350.dp, height: Dp = 160.dp) {
    val palette = LocalSignUpPalette.current
    SuArt(width, height, 350f, 160f) { m ->
        // glow behind the figure
        dot(x = 175f, y = 92f, r = 70f, color = palette.light2)

        fill("M120 160c4-34 26-48 55-48s51 14 55 48z", palette.primary)

        // hair, face, eyes and smile
        fill("M134 92c0-30 18-50 41-50s41 20 41 50c0 18-8 30-17 37h-48c-9-7-17-19-17-37z", TEAL)
        oval(x = 175f, y = 88f, w = 27f, h = 30f, color = SKIN)
        // The fringe is painted after the face oval so it covers the top of the face.
        fill("M148 82c2-20 13-30 27-30s25 10 27 30c-7-11-16-14-27-14s-20 3-27 14z", TEAL)
        dot(x = 165f, y = 88f, r = 3f, color = INK)
        dot(x = 185f, y = 88f, r = 3f, color = INK)
        line(path = "M167 100c4 4 12 4 16 0", color = INK, width = 2.4f)

        // waving arm — pivots at the shoulder
        val wave = m.wave()
        // The pivot sits near the arm's start (226, 132), so the hand swings around the shoulder.
        rotate(wave, Offset(228f, 128f)) {
            line("M226 132l18-34", palette.primary, width = 13f)
            dot(246f, 92f, 10f, SKIN)
        }

        // bobbing label chip with the owner's name
        val bob = m.bob(600)
        translate(0f, bob) {
            // A radius of 15 on a 30-high box makes it a pill.
            box(44f, 104f, 76f, 30f, 15f, Color.White)
            boxLine(44f, 104f, 76f, 30f, 15f, Color(0xFFEADCD9), 1f)
            dot(60f, 119f, 8f, AMBER)
            line("M56 119l3 3 5-6", Color.White, width = 2f)
            label(ownerLabel, 74f, 123f, 11f, INK, align = -1)
        }
    }
}

@Composable
fun GoOnlineArt(width: Dp = 350.dp, height: Dp = 230.dp) {
    SuArt(width, height, 350f, 230f) { m ->
        // big soft disc
        dot(120f, 120f, 100f, Color(0xFFFDE3DC))

        // the phone with the app screen inside
        translate(56f, 10f) {
            phoneFrame(130f, 218f)
            // The 120×200 screen in the 130×218 frame leaves 5 on each side and 9 top and bottom.
            translate(5f, 9f) {
                box(0f, 0f, 120f, 200f, 0f, Color(0xFFFFF8F6))
                drawRect(RING, Offset.Zero, Size(120f, 34f))
                label("QuickParcel", 10f, 22f, 11f, Color.White, align = -1)
                box(8f, 44f, 104f, 58f, 10f, Color.White)
                boxLine(8f, 44f, 104f, 58f, 10f, Color(0xFFF3D6CF), 1f)
                box(14f, 50f, 34f, 34f, 8f, Color(0xFFFED9D4))
                fill("M20 70h22l-2 10H22z", Color(0xFFA83630))
                fill("M24 66c2-4 4-6 7-6s5 2 7 6", AMBER)
                box(54f, 52f, 52f, 8f, 3f, INK)
                box(54f, 66f, 30f, 8f, 4f, Color(0xFFDDF3E4))
                box(54f, 88f, 40f, 6f, 3f, WHEEL)
                box(8f, 110f, 104f, 40f, 10f, Color.White)
                boxLine(8f, 110f, 104f, 40f, 10f, Color(0xFFF3D6CF), 1f)
                box(8f, 158f, 104f, 30f, 15f, RING)
            }
        }

        // check badge that pops in, scaled around its own centre
        val pop = m.pop(600)
        // The pivot matches the badge centre, so it grows in place instead of sliding.
        scale(pop, pop, Offset(186f, 54f)) {
            dot(186f, 54f, 16f, GREEN)
            line("M179 54l5 5 10-11", Color.White, width = 3f)
        }

        // dashed path toward the scooter; the moving phase makes it flow
        line(
            path = "M200 182 C 240 182, 250 140, 290 140",
            color = RIDER, width = 3f,
            effect = PathEffect.dashPathEffect(floatArrayOf(8f, 8f), phase = m.flow()),
        )

        // the scooter, scaled down and bobbing
        translate(232f, 150f) {
            // Offset.Zero is the translated origin (232, 150), so the scooter shrinks toward that
            // point.
            scale(0.7f, 0.7f, Offset.Zero) {
                // The bob is applied inside the 0.7 scale, so its vertical travel is also shrunk
                // to 70% of the raw value.
                val bob = m.bob()
                translate(0f, bob) { scooter() }
            }
        }

        // the bag, bobbing and swaying near the scooter
        translate(280f, 40f) {
            val bob2y = m.bob2Y()
            // The sway rotates inside the bob translate, so its pivot at (26, 36) moves up and
            // down with the bag.
            translate(0f, bob2y) {
                val bob2r = m.bob2R()
                rotate(bob2r, Offset(26f, 36f)) { bag() }
            }
        }
    }
}
