package com.garnevel.core.litesignup.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.garnevel.core.litesignup.LiteKind

internal val INK = Color(0xFF141A24)
private val KD = Color(0xFFD1361F)
internal val AMBER = Color(0xFFF2A93B)
private val GREEN = Color(0xFF2E9E6A)
private val COFFEE_BROWN = Color(0xFF7A4A2A)

@Composable
fun KindTileArt(
    kind: LiteKind,
    width: Dp = 104.dp,
    height: Dp = 96.dp,
    tablesText: String = "8",
) = SuArt(width, height, viewW = 120f, viewH = 112f, originX = -60f, originY = -56f) { m ->
    when (kind) {
        LiteKind.FullService -> {
            dot(0f, 0f, 54f, Color(0xFFFED9D4)) // backdrop disc behind the bobbing glyph
            translate(0f, m.bob()) { restaurantGlyph(m, tablesText) }
        }
        LiteKind.MixedRice -> {
            dot(0f, 0f, 54f, Color(0xFFFED9D4))
            plate()
        }
        LiteKind.Qsr -> {
            dot(0f, 0f, 54f, Color(0xFFFED9D4))
            burger()
            translate(0f, m.bob()) {
                // The box and its bar sit in one translate, so they bob together.
                box(18f, -30f, 16f, 24f, 3f, KD)
                drawRect(INK, Offset(24f, -38f), androidx.compose.ui.geometry.Size(3f, 10f))
            }
        }
        LiteKind.Retail -> {
            dot(0f, 0f, 54f, Color(0xFFC0EEE4))
            shelf(Color(0xFF1F5FD1))
        }
        LiteKind.Coffee -> {
            dot(0f, 0f, 54f, Color(0xFFF3E6DA))
            // Shifting down 8 before scaling gives headroom for the steam, which starts at y = -38
            // before its own offset.
            translate(0f, 8f) { scale(0.95f, 0.95f, pivot = Offset.Zero) { cafeCup(m) } }
        }
    }
}

fun DrawScope.cafeCup(m: Motion) {
    translate(0f, m.steamY()) { // the steam above rises and fades with the motion
        line("M-9 -20c-5 -6 5 -10 0 -18M0 -20c-5 -6 5 -10 0 -18M9 -20c-5 -6 5 -10 0 -18", Color(0xFFC9B6A3), 3.5f, m.steamA())
    }
    oval(0f, 30f, 34f, 7f, Color(0xFFE9D8C6))                 // saucer
    line("M24 -2a10 10 0 0 1 0 20", COFFEE_BROWN, 5f, cap = StrokeCap.Butt) // handle
    // The fill must come before the outline so the stroke stays on top. Both calls share one path
    // string, so edit them together.
    fill("M-24 -10h48l-6 34a8 8 0 0 1-8 6h-20a8 8 0 0 1-8-6z", Color.White) // tapered body
    line("M-24 -10h48l-6 34a8 8 0 0 1-8 6h-20a8 8 0 0 1-8-6z", COFFEE_BROWN, 3f)
    // The rim is drawn last so it covers the body's top edge at y = -10.
    oval(0f, -10f, 24f, 5f, COFFEE_BROWN)                     // rim ellipse
}

fun DrawScope.restaurantGlyph(m: Motion, n: String) {
    val bronze = Color(0xFFA83630)
    box(-30f, -2f, 40f, 7f, 3f, bronze)                       // tabletop
    line("M-26 5v20M6 5v20", bronze, 5f, cap = StrokeCap.Butt)
    dot(-18f, -12f, 7f, AMBER)
    dot(-2f, -12f, 7f, Color(0xFFE6867B))
    // badge with the table count, scaled around its own centre by the motion
    scale(m.count(), pivot = Offset(22f, -16f)) {
        dot(22f, -16f, 13f, INK)
        label(n, 22f, -11f, 14f, Color.White)
    }
}

private fun DrawScope.plate() {
    oval(0f, 0f, 34f, 24f, Color.White)
    ovalLine(0f, 0f, 34f, 24f, Color(0xFFEADCD9), 3f)
    dot(-10f, -2f, 14f, Color(0xFFF7F3EA))
    fill("M4 -16a12 10 0 0 1 22 8l-14 4z", Color(0xFFC2453D))
    fill("M6 2h20l-4 12h-12z", GREEN)
    dot(-14f, 12f, 6f, AMBER)
}

private fun DrawScope.burger() {
    fill("M-26 -4a26 18 0 0 1 52 0z", AMBER)
    box(-28f, -4f, 56f, 6f, 3f, GREEN)
    box(-26f, 2f, 52f, 9f, 4f, Color(0xFF7A3B1C))
    fill("M-26 12h52a4 4 0 0 1-4 8h-44a4 4 0 0 1-4-8z", AMBER)
}

private fun DrawScope.shelf(tall: Color) {
    box(-32f, -28f, 64f, 56f, 4f, Color(0xFFC0EEE4))         // frame
    // The divider spans y -2..2, between the top row (ending at y = -2) and the bottom row
    // (starting at y = 6).
    drawRect(Color(0xFF037465), Offset(-32f, -2f), androidx.compose.ui.geometry.Size(64f, 4f))
    box(-26f, -22f, 12f, 20f, 2f, Color(0xFFE8684A))         // stocked items
    box(-10f, -18f, 12f, 16f, 2f, AMBER)
    box(6f, -24f, 18f, 22f, 3f, tall)
    box(-26f, 6f, 20f, 18f, 2f, GREEN)
    box(0f, 8f, 22f, 16f, 2f, Color(0xFF7B4FC9))
}

// Small shelf glyph whose tallest item is tinted with [tall].
@Composable
fun ShopTypeArt(tall: Color) =
    SuArt(70.dp, 62.dp, viewW = 70f, viewH = 62f, originX = -35f, originY = -31f) { _ ->
        scale(0.9f, 0.9f, pivot = Offset(0f, 0f)) { shelf(tall) }
    }
