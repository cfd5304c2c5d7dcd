package com.garnevel.core.litesignup.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun TablesHeroArt(count: Int, width: Dp = 350.dp, height: Dp = 190.dp) {
    val p = localSignUpPalette.current
    SuArt(width, height, 350f, 190f) { m ->
        dot(175f, 100f, 86f, p.light2)
        translate(70f, 104f) {
            // a table with two bobbing dots and rising steam
            box(0f, 0f, 90f, 10f, 5f, p.primary)
            line("M12 10v40M78 10v40", p.primary, 7f, cap = StrokeCap.Butt)
            dot(26f, -14f + m.bob(), 13f, AMBER)
            dot(64f, -14f + m.bob(600), 13f, Color(0xFFE6867B))
            val sy = m.steamY()
            translate(0f, sy) { line("M36 -6c4-12 14-12 18 0", Color.White, 3f, m.steamA()) }
        }
        translate(200f, 120f) {
            box(0f, 0f, 56f, 8f, 4f, p.primary)
            line("M8 8v30M48 8v30", p.primary, 6f, cap = StrokeCap.Butt)
            dot(28f, -10f + m.bob(900), 10f, TEAL)
        }
        // the count in a dark badge, scaled around its centre
        val s = m.count()
        // Pivoting on the badge centre makes it grow in place rather than drift toward the origin.
        scale(s, Offset(270f, 54f)) {
            dot(270f, 54f, 26f, INK)
            label(count.toString(), 270f, 63f, 26f, Color.White)
        }
        translate(28f, 40f) {
            // Scaling about the local origin keeps the bag anchored at 28, 40.
            scale(0.9f, Offset.Zero) {
                translate(0f, m.bob2Y()) { rotate(m.bob2R(), Offset(26f, 36f)) { bag() } }
            }
        }
        box(40f, 168f, 270f, 6f, 3f, p.edge)
    }
}

// A menu page with a light scanning down it and up to four dishes sliding in
// beside it, one after the next.
@Composable
fun MenuReadArt(
    menuWord: String,
    dishes: List<String>,
    width: Dp = 350.dp,
    height: Dp = 210.dp,
) {
    val p = localSignUpPalette.current
    SuArt(width, height, 350f, 210f) { m ->
        // the page
        box(14f, 20f, 170f, 176f, 12f, Color(0xFF2B2F36))
        // 99 is the page's horizontal centre: 14 + 170 / 2.
        label(menuWord, 99f, 48f, 13f, AMBER)
        line(
            "M32 70h80M140 70h26M32 96h66M140 96h26M32 122h90M140 122h26M32 148h56M140 148h26",
            Color.White, 4f,
        )
        // a light scanning down the page
        box(8f, 56f + m.scan(100f), 182f, 4f, 2f, AMBER)
        // corner brackets framing the page
        line("M6 34v-20h20M192 34v-20h-20M6 182v20h20M192 182v20h-20", Color.White, 4f, 0.9f)
        // up to four dishes slide in, one after the next
        dishes.take(4).forEachIndexed { i, dish ->
            val delay = i * 500
            translate(m.slideX(delay), 0f) {
                val a = m.slideA(delay)
                // Rows sit 40 apart for 32-high cards, at 30, 70, 110 and 150, so the fourth ends
                // at 182, inside the 210 height.
                val y = 30f + i * 40f
                box(196f, y, 138f, 32f, 10f, Color.White, a)
                // The 1px stroke is centred on its path, so insetting by half a pixel and
                // shrinking by one keeps the outline inside the card: 196.5 + 137 ends at 333.5,
                // within 334.
                drawRoundRect(
                    color = p.edge, topLeft = Offset(196.5f, y + 0.5f),
                    size = Size(137f, 31f), cornerRadius = CornerRadius(10f, 10f),
                    style = Stroke(1f), alpha = a,
                )
                dot(212f, y + 16f, 7f, p.primary, a)
                // Text starts at 226 and may run to 328, leaving room before the card's right edge
                // at 334.
                label(dish, 226f, y + 21f, 11f, INK, align = -1, alpha = a, maxWidth = 102f)
            }
        }
    }
}

private val INK = Color(0xFF141A24)
private val AMBER = Color(0xFFF2A93B)
private val TEAL = Color(0xFF0E7C8F)
