/*
 * Draws the sign-up screen's small illustrations in code, using primitive shapes such as boxes,
 * dots, ovals and path-string strokes and fills in place of images. Each public composable picks a
 * dp size and a view box, then hands SuArt a DrawScope lambda. Some composables pass a Motion to
 * that lambda and use its values to shift or scale parts of a glyph. Shared colour constants and
 * DrawScope helpers, such as shelf, plate and burger, let the tiles, row icons and thumbnails
 * reuse the same pieces. Shapes are painted in call order, so later calls cover earlier ones.
 */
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
import androidx.compose.ui.unit.dp
import com.garnevel.core.litesignup.LiteKind
import com.garnevel.core.liteui.LitePalette
import kotlin.NoWhenBranchMatchedException

internal val INK = Color(0xFF141A24)
private val KD = Color(0xFFD1361F)
internal val AMBER = Color(0xFFF2A93B)
private val GREEN = Color(0xFF2E9E6A)
private val COFFEE_BROWN = Color(0xFF7A4A2A)

/**
 * The view box is 120 by 112, starting at (-60, -56), so (0, 0) is the tile centre. A backdrop
 * disc of radius 54 fits inside the half-width of 60 and the half-height of 56.
 */
@Composable
fun KindTileArt(
    kind: LiteKind,
    width: Dp = 104.dp,
    height: Dp = 96.dp,
    tablesText: String = "8",
) = SuArt(width, height, vbW = 120f, vbH = 112f, vbX = -60f, vbY = -56f) { m ->
    when (kind) {
        LiteKind.FullService -> {
            dot(0f, 0f, 54f, Color(0xFFFED9D4)) // backdrop disc behind the bobbing glyph
            // Only the glyph is shifted by m.bob(); the backdrop disc stays still.
            translate(0f, m.bob()) { restaurantGlyph(m, tablesText) }
        }
        LiteKind.MixedRice -> {
            dot(0f, 0f, 54f, Color(0xFFFED9D4))
            plate()
        }
        LiteKind.Qsr -> {
            dot(0f, 0f, 54f, Color(0xFFFED9D4))
            burger()
            // Only the box and its thin rect take the bob offset; the burger drawn above stays
            // fixed.
            translate(0f, m.bob()) {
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
            // The cup is scaled about the tile centre first, then the scaled result is moved down
            // 8 units.
            translate(0f, 8f) { scale(0.95f, 0.95f, pivot = Offset.Zero) { cafeCup(m) } }
        }
    }
}

/**
 * Centred on (0, 0). The handle is stroked before the body fill, so the fill covers the handle's
 * inner end. The same path is then stroked for the outline, and the rim oval is painted last.
 */
fun DrawScope.cafeCup(m: Motion) {
    translate(0f, m.steamY()) { // the steam above rises and fades with the motion
        line("M-9 -20c-5 -6 5 -10 0 -18M0 -20c-5 -6 5 -10 0 -18M9 -20c-5 -6 5 -10 0 -18", Color(0xFFC9B6A3), 3.5f, m.steamA())
    }
    oval(0f, 30f, 34f, 7f, Color(0xFFE9D8C6))                 // saucer
    line("M24 -2a10 10 0 0 1 0 20", COFFEE_BROWN, 5f, cap = StrokeCap.Butt) // handle
    fill("M-24 -10h48l-6 34a8 8 0 0 1-8 6h-20a8 8 0 0 1-8-6z", Color.White) // tapered body
    line("M-24 -10h48l-6 34a8 8 0 0 1-8 6h-20a8 8 0 0 1-8-6z", COFFEE_BROWN, 3f)
    oval(0f, -10f, 24f, 5f, COFFEE_BROWN)                     // rim ellipse
}

fun DrawScope.restaurantGlyph(m: Motion, n: String) {
    val bronze = Color(0xFFA83630)
    box(-30f, -2f, 40f, 7f, 3f, bronze)                       // tabletop
    // Both legs start at y = 5, where the tabletop ends (-2 + 7), and run 20 units down.
    line("M-26 5v20M6 5v20", bronze, 5f, cap = StrokeCap.Butt)
    dot(-18f, -12f, 7f, AMBER)
    dot(-2f, -12f, 7f, Color(0xFFE6867B))
    // badge with the table count, scaled around its own centre by the motion
    scale(m.count(), pivot = Offset(22f, -16f)) {
        dot(22f, -16f, 13f, INK)
        label(n, 22f, -11f, 14f, Color.White)
    }
}

internal fun DrawScope.plate() {
    oval(0f, 0f, 34f, 24f, Color.White)
    ovalLine(0f, 0f, 34f, 24f, Color(0xFFEADCD9), 3f)
    dot(-10f, -2f, 14f, Color(0xFFF7F3EA))
    fill("M4 -16a12 10 0 0 1 22 8l-14 4z", Color(0xFFC2453D))
    fill("M6 2h20l-4 12h-12z", GREEN)
    dot(-14f, 12f, 6f, AMBER)
}

internal fun DrawScope.burger() {
    fill("M-26 -4a26 18 0 0 1 52 0z", AMBER)
    box(-28f, -4f, 56f, 6f, 3f, GREEN)
    box(-26f, 2f, 52f, 9f, 4f, Color(0xFF7A3B1C))
    fill("M-26 12h52a4 4 0 0 1-4 8h-44a4 4 0 0 1-4-8z", AMBER)
}

/**
 * The 4-unit rect from y = -2 to 2 is the dividing board. The upper items end exactly at y = -2
 * (for example -22 + 20), so they stand on it. The lower items end at y = 24, 4 units above the
 * frame bottom at 28.
 */
private fun DrawScope.shelf(tall: Color) {
    box(-32f, -28f, 64f, 56f, 4f, Color(0xFFC0EEE4))         // frame
    drawRect(Color(0xFF037465), Offset(-32f, -2f), androidx.compose.ui.geometry.Size(64f, 4f))
    box(-26f, -22f, 12f, 20f, 2f, Color(0xFFE8684A))         // stocked items
    box(-10f, -18f, 12f, 16f, 2f, AMBER)
    // Only this item takes the caller's colour; ShopTypeArt passes it straight through.
    box(6f, -24f, 18f, 22f, 3f, tall)
    box(-26f, 6f, 20f, 18f, 2f, GREEN)
    box(0f, 8f, 22f, 16f, 2f, Color(0xFF7B4FC9))
}

// Small shelf glyph whose tallest item is tinted with [tall].
@Composable
fun ShopTypeArt(tall: Color) =
    SuArt(70.dp, 62.dp, vbW = 70f, vbH = 62f, vbX = -35f, vbY = -31f) { _ ->
        scale(0.9f, 0.9f, pivot = Offset(0f, 0f)) { shelf(tall) }
    }


// Small canvas-drawn icons for the sign-up tiles, rows and menu thumbnails, built from the
// shared SuArt drawing helpers instead of bitmap assets.
private val KD_DARK = Color(0xFFA82512)
private val RIDER = Color(0xFF191919)
private val WHEEL = Color(0xFFC9CFD8)

@Composable
fun TileIconArt(icon: TileIcon) {
    val palette = LocalSignUpPalette.current
    // The starter tile is only drawn taller outside the retail palette.
    val chip = if (icon == TileIcon.Photo ||
        (icon == TileIcon.Starter && palette != LitePalette.retail) ||
        icon == TileIcon.Type
    ) 40f else 36f
    // The view box uses the same numbers as the dp size, so the coordinates below read directly as
    // units of that box.
    SuArt(44.dp, chip.dp, 44f, chip) {
        // Branches follow the declaration order of TileIcon.
        when (icon.ordinal) {
            // Camera: body, viewfinder and lens.
            0 -> {
                box(2f, 8f, 40f, 30f, 7f, palette.primary)
                box(14f, 2f, 16f, 8f, 3f, palette.primary)
                dot(22f, 23f, 9f, Color.White)
                dot(22f, 23f, 5f, AMBER)
            }

            // Note with three text lines, shifted up a pixel on the shorter chip.
            1 -> {
                box(4f, 2f, 36f, chip - 4f, 8f, Color(0xFFFFF1D6))
                // On a 40 chip the lines sit at y = 13, 21 and 29. On a 36 chip they sit at 12, 20
                // and 28, matching the note box, which is chip - 4 tall (36 or 32).
                val o = if (chip == 40f) 0f else -1f
                line("M12 ${13 + o}h20M12 ${21 + o}h20M12 ${29 + o}h12", AMBER, 4f)
            }

            // Keyboard with keys and a space bar.
            2 -> {
                box(2f, 8f, 40f, 26f, 6f, Color(0xFFE5E9EF))
                val win = Color(0xFF56606F)
                box(8f, 14f, 6f, 5f, 1f, win)
                box(17f, 14f, 6f, 5f, 1f, win)
                box(26f, 14f, 6f, 5f, 1f, win)
                box(12f, 24f, 20f, 5f, 1f, win)
            }

            // Framed barcode.
            3 -> {
                box(2f, 2f, 40f, 32f, 6f, Color.White)
                boxLine(2f, 2f, 40f, 32f, 6f, Color(0xFF037465), 2f)
                // Each pair is (x, width). The bars span from x = 8 to 35 (31 + 4), inside the
                // frame's 2 to 42, and run from y = 8 to 28.
                listOf(8f to 3f, 14f to 2f, 19f to 4f, 26f to 2f, 31f to 4f).forEach { (x, w) ->
                    drawRect(color = INK, topLeft = Offset(x, 8f), size = Size(w, 20f))
                }
            }

            // Three cards with an upload arrow.
            4 -> {
                box(2f, 4f, 13f, 16f, 2f, Color(0xFFE8684A))
                box(16f, 2f, 13f, 16f, 2f, GREEN)
                box(30f, 4f, 12f, 16f, 2f, Color(0xFF1F5FD1))
                line("M22 34V22M16 27l6-6 6 6", Color(0xFF037465), 3.4f)
            }

            // Page with text lines and a round badge.
            5 -> {
                box(10f, 2f, 24f, 32f, 3f, Color.White)
                boxLine(10f, 2f, 24f, 32f, 3f, WHEEL, 2f)
                line("M15 10h14M15 16h10M15 22h14", Color(0xFF8792A2), 2.4f)
                dot(34f, 26f, 9f, Color(0xFF037465))
                dot(34f, 26f, 4f, Color.White)
            }

            else -> throw NoWhenBranchMatchedException()
        }
    }
}

@Composable
fun RowIconArt(icon: RowIcon) {
    // Each branch's background box uses the same size as its chip (30 or 34), so the square fills
    // the canvas.
    val chip = if (icon == RowIcon.Cash || icon == RowIcon.Copy) 30f else 34f
    SuArt(chip.dp, chip.dp, chip, chip) {
        when (icon) {
            RowIcon.Bag -> {
                box(0f, 0f, 34f, 34f, 10f, Color(0xFFFDE3DC))
                fill("M9 14h16l-2 13H11z", KD)
                line("M13 14v-2a4 4 0 0 1 8 0v2", KD_DARK, 2.4f, cap = StrokeCap.Butt)
            }
            RowIcon.Rider -> {
                box(0f, 0f, 34f, 34f, 10f, Color(0xFFE9E9E9))
                dot(10f, 24f, 4f, RIDER)
                dot(25f, 24f, 4f, RIDER)
                fill("M8 21h18l-3-8h-6z", RIDER)
                box(7f, 10f, 8f, 8f, 2f, KD)
            }
            RowIcon.Clock -> {
                box(0f, 0f, 34f, 34f, 10f, Color(0xFFFFF1D6))
                dot(17f, 17f, 10f, Color.White)
                ring(17f, 17f, 10f, AMBER, 3f)
                line("M17 11v6l4 3", Color(0xFF7A4B00), 2.4f)
            }
            RowIcon.Cash -> {
                box(0f, 0f, 30f, 30f, 8f, Color(0xFFDDF3E4))
                line("M8 15l5 5 9-10", GREEN, 3f)
            }
            RowIcon.Copy -> {
                box(0f, 0f, 30f, 30f, 8f, Color(0xFFFFF1D6))
                boxLine(8f, 10f, 11f, 12f, 2f, Color(0xFF7A4B00), 2.2f)
                // The front card is filled with the background colour before it is outlined. This
                // hides the part of the back card's outline that it overlaps.
                box(12f, 7f, 11f, 12f, 2f, Color(0xFFFFF1D6))
                boxLine(12f, 7f, 11f, 12f, 2f, Color(0xFF7A4B00), 2.2f)
            }
        }
    }
}

/** 64×80 dp menu-photo placeholder: a dark card, an amber title bar and white text lines whose lengths depend on the variant's parity. */
@Composable
fun MenuPhotoThumb(variant: Int) {
    SuArt(64.dp, 80.dp, 64f, 80f) {
        box(0f, 0f, 64f, 80f, 10f, Color(0xFF2B2F36))
        box(10f, 8f, 24f, 5f, 2.5f, AMBER)
        // Parity uses Kotlin's %, so a negative odd variant gives -1, not 0, and takes the second
        // list.
        val lines = if (variant % 2 == 0) listOf(40f, 30f, 44f, 24f) else listOf(36f, 44f, 28f, 40f)
        // The rows sit at y = 22, 34, 46 and 58. A Float width is printed in the path with a
        // decimal, so i = 2 and w = 44 give "M10 46h44.0". The longest row ends at x = 54, inside
        // the 64-wide card.
        lines.forEachIndexed { i, w -> line("M10 ${22 + i * 12}h$w", Color.White, 3f) }
    }
}
