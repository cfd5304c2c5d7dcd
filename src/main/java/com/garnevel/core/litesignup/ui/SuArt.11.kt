package com.garnevel.core.litesignup.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

private val INK = Color(0xFF141A24)
private val AMBER = Color(0xFFF2A93B)
private val GREEN = Color(0xFF2E9E6A)

@Composable
fun BarcodeScanArt(items: List<String>, width: Dp = 350.dp, height: Dp = 200.dp) {
    // Stable draw lambda: re-allocate ONLY when the items list changes.
    val draw: (DrawScope, Motion) -> Unit = remember(items) { { scope, m ->
        //     STEP 1 — a product has a BARCODE. Scanner + blinking scan line.
        scope.box(0f, 0f, 350f, 200f, 22f, Color(0xFFC0EEE4))
        scope.translate(110f, 100f) {
            // The scale pivots at the origin, which after the translate is (110, 100), so the
            // 56×40 scanner grows to about 134×96 and spans x 42.8–177.2, y 52–148.
            scale(2.4f, Offset.Zero) {         // scanner drawn 2.4× bigger
                scope.box(-28f, -20f, 56f, 40f, 6f, Color.White)
                scope.boxLine(-28f, -20f, 56f, 40f, 6f, Color(0xFFCDE6DF), 2f)
                listOf(-20f to 3f, -14f to 2f, -9f to 4f, -2f to 2f, 3f to 3f, 9f to 2f, 14f to 4f).forEach { (bx, bw) ->
                    scope.drawRect(INK, Offset(bx, -12f), Size(bw, 24f))
                }
                scope.box(-34f, -1f, 68f, 3f, 1.5f, Color(0xFFE8684A), m.blink())   // scan line blinks
            }
        }
        //     STEP 2 — menu ITEMS slide in (first three items).
        val cols = listOf(AMBER, Color(0xFFE8684A), Color(0xFF1F5FD1))
        // Only three colours exist in cols, so take(3) keeps cols[j] in range; fewer items draw
        // fewer cards, and an empty list draws none.
        items.take(3).forEachIndexed { j, item ->
            val t0 = j * 600
            // Each card starts 600 later, so the third one starts at 1200.
            val sx = m.slideX(t0)
            scope.translate(left = sx) {
                val a = m.slideA(t0)
                // Cards sit at y 28, 76 and 124; at 38 tall they leave 10-unit gaps, and the last
                // ends at 162, inside the 200 height.
                val y = j * 48f + 28f
                scope.box(222f, y, 112f, 38f, 10f, Color.White, alpha = a)
                scope.dot(240f, y + 19f, 8f, cols[j], alpha = a)
                // Left-aligned at 254 with maxWidth 74, the text stops at 328, inside the card's
                // right edge at 334.
                scope.label(item, 254f, y + 24f, 11f, INK, align = -1, alpha = a, maxWidth = 74f)
            }
        }
    } }
    SuArt(width, height, 350f, 200f, draw = draw)
}

// A page-shaped file icon with a folded corner and a coloured type tag.
private fun DrawScope.fileGlyph(tag: String, c: Color) {
    fill("M0 0h34l14 14v50H0z", Color.White)
    line("M0 0h34l14 14v50H0z", Color(0xFFDDE2EA), 2f, cap = StrokeCap.Butt)
    fill("M34 0v14h14", Color(0xFFEEF0F3))
    // The tag runs from x -6 to 38, overhanging the 48-wide page; its label x of 16 is the tag's
    // centre.
    box(-6f, 30f, 44f, 18f, 5f, c)
    label(tag, 16f, 43f, 11f, Color.White)
}

/**  UPLOAD artwork.  Files bob, data flows into a sheet, then a green SUCCESS TICK pops. */
@Composable
fun UploadArt(width: Dp = 350.dp, height: Dp = 190.dp) {
    // CompositionLocal.current can only be read in composition, not inside the draw lambda.
    val p = LocalSignUpPalette.current  // grab palette here
    // Stable draw lambda: re-allocate ONLY when the palette changes.
    val draw: (DrawScope, Motion) -> Unit = remember(p) { { scope, m ->
        //     STEP 1 — files BOB up and down.
        scope.box(0f, 0f, 350f, 190f, 22f, p.light)

        scope.translate(22f, m.bob() + 26f) { scope.fileGlyph("PDF", Color(0xFFE8684A)) }

        scope.translate(78f, m.bob(600) + 20f) { scope.fileGlyph("CSV", GREEN) }

        scope.translate(22f, m.bob(900) + 104f) { scope.fileGlyph("XLSX", Color(0xFF037465)) }

        //     STEP 2 — a document bobs along with the files.
        scope.translate(top = m.bob(1200)) {
            scope.box(78f, 100f, 52f, 64f, 6f, Color(0xFF2B2F36))
            scope.box(84f, 108f, 40f, 48f, 3f, Color.White)
            scope.line("M89 118h28M89 127h20M89 136h26M89 145h16", Color(0xFF8792A2), 2.4f)
        }

        //     STEP 3 — data TRANSFORMS: a dashed flow, a pulsing star, rows slide into a sheet.
        scope.line("M144 95h46", Color(0xFF037465), 5f, pathEffect = PathEffect.dashPathEffect(floatArrayOf(8f, 8f), m.flow()))
        scope.translate(196f, 72f) {
            scope.dot(0f, 23f, 24f, Color(0xFF037465));
            // The star spans y 10–35, so the pivot (0, 22.5) is its centre and the pulse grows it
            // in place.
            scale(m.pulse(), Offset(0f, 22.5f)) { scope.fill("M0 10l3.5 9 9 3.5-9 3.5L0 35l-3.5-9-9-3.5 9-3.5z", Color.White)   // pulsating 4-point star
            }
        }
        scope.box(222f, 26f, 110f, 140f, 14f, Color.White)
        listOf(70f, 56f, 42f, 70f, 56f, 42f).forEachIndexed { j, w ->
            scope.translate(left = m.slideX(j * 350)) { scope.box(232f, 40f + j * 20f, w, 9f, 4.5f, p.light2, alpha = m.slideA(j * 350)) }
        }

        // GREEN SUCCESS TICK POPS in.
        scope.scale(m.pop(1500), Offset(322f, 30f)) {
            // The dot is centred on the scale pivot, so the tick pops out from its own centre.
            scope.dot(322f, 30f, 14f, GREEN); scope.line("M316 30l4 4 8-9", Color.White, 3f)
        }
    } }
    SuArt(width, height, 350f, 190f, draw = draw)
}
