package com.garnevel.core.litesignup.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

private val INK = Color(0xFF141A24)
private val KD = Color(0xFFD1361F)
private val AMBER = Color(0xFFF2A93B)
private val WHEEL = Color(0xFFC9CFD8)

/** Bag badge on a light disc; the bag bobs. */
@Composable
fun BagBadgeArt() {
    val p = LocalSignUpPalette.current
    SuArt(64.dp, 64.dp, vbW = 64f, vbH = 64f) { m ->
        dot(32f, 32f, 30f, p.light2)
        translate(6f, 4f + m.bob()) { bag() }
    }
}

/** Plated dish badge with rising steam. */
@Composable
fun DishBadgeArt() {
    val p = LocalSignUpPalette.current
    SuArt(72.dp, 72.dp, vbW = 72f, vbH = 72f) { m ->
        dot(36f, 36f, 34f, p.light2)
        oval(36f, 42f, 26f, 16f, Color.White)
        dot(28f, 40f, 10f, Color(0xFFF7F3EA))
        fill("M40 30a9 7 0 0 1 16 6l-10 3z", Color(0xFFC2453D))
        dot(46f, 48f, 5f, AMBER)
        val sy = m.steamY()
        translate(0f, sy) { line("M26 22c0-5 4-5 4-10M36 22c0-5 4-5 4-10", WHEEL, 3f, m.steamA()) }
    }
}

/**
 * Sign-up hero scene: a bobbing burger, a sliding side box and a popping
 * label showing [setText].
 */
@Composable
fun SetArt(
    setText: String,
    width: Dp = 350.dp,
    height: Dp = 150.dp,
) {
    val p = LocalSignUpPalette.current
    val vbW = 350f
    val vbH = 150f
    SuArt(width, height, vbW, vbH) { m ->
        dot(175f, 112f - 36f, 66f, p.light2)
        // The box and pin sit inside the 1.4× scale, so their bob offset is scaled by 1.4 too; the
        // burger itself stays still.
        translate(110f, 80f) { scale(1.4f, 1.4f, Offset.Zero) { burger(); translate(0f, m.bob()) { box(18f, -30f, 16f, 24f, 3f, KD); drawRect(INK, topLeft = Offset(24f, -38f), size = Size(3f, 10f)) } } }
        translate(m.slideX(), 0f) {
            val a = m.slideA()
            // Box and strokes share one alpha, so they fade together.
            box(190f, 50f, 34f, 44f, 4f, AMBER, a); line("M194 50l4-14M204 50l2-16M214 50l4-14", AMBER, 5f, a)
        }
        val s = m.pop(900)
        // Pivot (276, 47) is the centre of the 80×34 pill at (236, 30), so the label pops from its
        // own middle, not the canvas origin.
        withTransform({ scale(s, s, Offset(276f, 47f)) }) {
            box(236f, 30f, 80f, 34f, 17f, p.primary)
            label(setText, 276f, 52f, 14f, Color.White)
        }
    }
}
