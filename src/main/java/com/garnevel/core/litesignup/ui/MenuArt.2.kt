package com.garnevel.core.litesignup.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.unit.dp
import com.garnevel.core.liteui.LitePalette
import kotlin.NoWhenBranchMatchedException

// Small canvas-drawn icons for the sign-up tiles, rows and menu thumbnails, built from the
// shared SuArt drawing helpers instead of bitmap assets.
private val INK = Color(0xFF141A24)
private val KD = Color(0xFFD1361F)
private val KD_DARK = Color(0xFFA82512)
private val RIDER = Color(0xFF191919)
private val AMBER = Color(0xFFF2A93B)
private val GREEN = Color(0xFF2E9E6A)
private val WHEEL = Color(0xFFC9CFD8)

@Composable
fun TileIconArt(icon: TileIcon) {
    val palette = localSignUpPalette.current
    // The starter tile is only drawn taller outside the retail palette.
    val chip = if (icon == TileIcon.Photo ||
        (icon == TileIcon.Starter && palette != LitePalette.retail) ||
        icon == TileIcon.Type
    ) 40f else 36f
    // Viewport units match the dp size, so one drawing unit is one dp. An icon whose ordinal has
    // no branch below throws while drawing.
    SuArt(44.dp, chip.dp, 44f, chip) {
        // Branches follow the declaration order of TileIcon.
        when (icon.ordinal) {
            // Camera: body, viewfinder and lens.
            0 -> {
                box(2f, 8f, 40f, 30f, 7f, palette.primary)
                box(14f, 2f, 16f, 8f, 3f, palette.primary)
                // Draw order matters: the amber dot must come after the white one to stay visible.
                dot(22f, 23f, 9f, Color.White)
                dot(22f, 23f, 5f, AMBER)
            }

            // Note with three text lines, shifted up a pixel on the shorter chip.
            1 -> {
                // The note is chip - 4 tall: 36 on the 40 chip, 32 on the 36 chip.
                box(4f, 2f, 36f, chip - 4f, 8f, Color(0xFFFFF1D6))
                val o = if (chip == 40f) 0f else -1f
                // On the 40 chip the text lines sit at y 13, 21 and 29. On the 36 chip they sit at
                // 12, 20 and 28.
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
    // Cash and Copy draw their backgrounds at 30 units. Every other row icon draws at 34, so the
    // chip must match.
    val chip = if (icon == RowIcon.Cash || icon == RowIcon.Copy) 30f else 34f
    SuArt(chip.dp, chip.dp, chip, chip) {
        when (icon) {
            RowIcon.Bag -> {
                box(0f, 0f, 34f, 34f, 10f, Color(0xFFFDE3DC))
                fill("M9 14h16l-2 13H11z", KD)
                // A butt cap ends the handle exactly at y 14, the top edge of the bag.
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
                // This fill uses the background colour so it hides the back card's outline where
                // the two cards overlap. It must come after the first outline and before the
                // second.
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
        // A negative odd variant gives a remainder of -1, so it also takes the second list.
        val lines = if (variant % 2 == 0) listOf(40f, 30f, 44f, 24f) else listOf(36f, 44f, 28f, 40f)
        // The lines sit at y 22, 34, 46 and 58. The widest, 44, ends at x 54 inside the 64-wide
        // card.
        lines.forEachIndexed { i, w -> line("M10 ${22 + i * 12}h$w", Color.White, 3f) }
    }
}
