package com.garnevel.core.litesignup.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

private val INK = Color(0xFF141A24)
private val GREEN = Color(0xFF2E9E6A)

// Opening hours — a clock whose hand turns, an "open" pill that bobs, and the hours
// text in a white pill that pops in below.
// Art box: 350×150.
@Composable
fun HoursArt(openText: String, hoursText: String, width: Dp = 350.dp, height: Dp = 150.dp) {
    val p = LocalSignUpPalette.current
    SuArt(width, height, 350f, 150f) { m ->
        box(0f, 0f, 350f, 150f, 22f, p.light2)
        // clock
        translate(70f, 76f) {
            dot(0f, 0f, 46f, Color.White)
            ring(0f, 0f, 43f, p.primary, 6f)
            // This 120° wedge runs from 12 o'clock to the point (40, 23) on the 46 radius. It is
            // painted over the white face.
            fill("M0 -46A46 46 0 0 1 40 23L0 0z", p.light2)
            rotate(m.spin(), Offset(0f, 0f)) { line("M0 0v-32", INK, 5f) }
            line("M0 0h20", INK, 5f)
            dot(0f, 0f, 5f, INK)
        }
        line("M200 30v14", p.primaryDark, 3f, cap = StrokeCap.Butt)
        line("M272 30v14", p.primaryDark, 3f, cap = StrokeCap.Butt)
        // open pill bobs
        translate(0f, m.bob2Y()) {
            // The pivot (236, 75) is the centre of the green pill, so the pill rocks in place.
            rotate(m.bob2R(), Offset(236f, 75f)) {
                box(170f, 44f, 132f, 62f, 12f, GREEN)
                label(openText, 236f, 84f, 26f, Color.White)
            }
        }
        // hours text pill, sized to the text and kept inside the art box
        scale(m.pop(1200), Offset(236f, 127f)) {
            // Above 34 characters the size shrinks so length × size stays 442. At 34 characters
            // both branches give 13, so the size changes smoothly; 40 characters gives about
            // 11.05.
            val fsize = if (hoursText.length > 34) 442f / hoursText.length else 13f
            // Width estimate is about 0.62 em per character plus 22 of padding. For example, 20
            // characters at 13 gives 183.2.
            val w = (hoursText.length * fsize * 0.62f + 22f).coerceIn(100f, 334f)
            // The pill is centred on x = 236, then shifted to keep an 8 margin on both sides of
            // the 350 box. Since w is at most 334, 342 − w never drops below 8.
            val x = (236f - w / 2f).coerceIn(8f, 342f - w)
            box(x, 114f, w, 26f, 13f, Color.White)
            label(hoursText, x + w / 2f, 132f, fsize, INK, bold = true)
        }
    }
}

// Pay-by-QR sticker — a QR code with a green scanning line gliding over it; when a
// payee name is given it is shown on the sticker and pops in below in a green pill.
// [thai] picks the sticker colour.
// Art box: 350×300.
@Composable
fun PayQrArt(stickerName: String, payeeName: String?, thai: Boolean, width: Dp = 350.dp, height: Dp = 300.dp) {
    SuArt(width, height, 350f, 300f) { m ->
        box(0f, 0f, 350f, 300f, 22f, Color(0xFF2B2F36))
        // QR sticker card
        box(110f, 34f, 130f, 190f, 12f, Color(if (thai) 0xFF113566 else 0xFFED2C67))
        label(stickerName, 175f, 58f, 13f, Color.White)
        box(120f, 64f, 110f, 110f, 6f, Color.White)
        listOf(floatArrayOf(128f, 70f, 24f, 24f), floatArrayOf(198f, 70f, 24f, 24f), floatArrayOf(128f, 138f, 24f, 24f),
            floatArrayOf(150f, 70f, 10f, 10f), floatArrayOf(170f, 70f, 10f, 10f),
            floatArrayOf(190f, 80f, 10f, 10f), floatArrayOf(210f, 70f, 10f, 10f),
            floatArrayOf(160f, 100f, 10f, 10f), floatArrayOf(180f, 110f, 10f, 10f),
            floatArrayOf(200f, 100f, 10f, 10f), floatArrayOf(220f, 110f, 10f, 10f),
            floatArrayOf(150f, 130f, 10f, 10f), floatArrayOf(170f, 140f, 10f, 10f),
            floatArrayOf(200f, 140f, 10f, 10f), floatArrayOf(220f, 130f, 10f, 10f),
            floatArrayOf(180f, 160f, 10f, 10f), floatArrayOf(210f, 160f, 10f, 10f))
            .forEach { (qx, qy, qw, qh) -> drawRect(INK, Offset(qx, qy), Size(qw, qh)) }
        // These sit 4 inside each 24-square finder block. They draw a white 16-square with an 8
        // ink core, leaving nested rings.
        listOf(132f to 74f, 202f to 74f, 132f to 142f).forEach { (ex, ey) ->
            drawRect(Color.White, Offset(ex, ey), Size(16f, 16f))
            drawRect(INK, Offset(ex + 4f, ey + 4f), Size(8f, 8f))
        }
        // Capped at 20 characters to fit the 130-wide sticker.
        payeeName?.let { label(it.uppercase().take(20), 175f, 200f, 12f, Color.White) }
        // corners
        line("M96 46v-22h22M254 46v-22h-22M96 212v22h22M254 212v22h-22", Color.White, 5f)
        // live scanning sweep
        val sweep = m.scan(140f)
        box(96f, 60f + sweep, 158f, 4f, 2f, GREEN)
        // payee name lands in a green pill when given
        payeeName?.let {
            scale(m.pop(1200), Offset(175f, 267f)) {
                box(98f, 250f, 154f, 34f, 17f, GREEN)
                label(it.take(22), 175f, 272f, 13f, Color.White)
            }
        }
    }
}
