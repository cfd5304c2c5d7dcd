package com.garnevel.core.litesignup.ui

import android.graphics.Paint as AndroidPaint
import android.graphics.Typeface
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.res.imageResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.garnevel.core.litesignup.R
import com.garnevel.core.liteui.LitePalette
import com.garnevel.core.signupkit.ui.rememberArtClock

// Sign-up art drawing: colour constants, caches of parsed SVG paths and text paints,
// helpers that draw shapes and labels on a DrawScope, and the composable that scales
// a viewbox onto a canvas.

private val pathCache = HashMap<String, Path>()

/**
 * Paths are parsed once per distinct string and shared, so callers must not change them.
 */
private fun svg(d: String): Path = pathCache.getOrPut(d) { PathParser().parsePathString(d).toPath() }

private val paints = HashMap<String, AndroidPaint>()

private val KD = Color(0xFFD1361F)
private val KD_DARK = Color(0xFFA82512)
private val RIDER = Color(0xFF191919)
private val RIDER2 = Color(0xFF2B2B2B)
private val GREEN = Color(0xFF2E9E6A)
private val WHEEL = Color(0xFFC9CFD8)
private val TEAL = Color(0xFF0E7C8F)
private val SKIN = Color(0xFFE9B48A)
private val COFFEE_BROWN = Color(0xFF7A4A2A)

// Draw a standard SVG path `d` string (parsed once and cached): fill fills it, line strokes it.
fun DrawScope.fill(d: String, c: Color, alpha: Float = 1f) = drawPath(svg(d), c, alpha)
fun DrawScope.line(
    d: String,
    c: Color,
    w: Float,
    alpha: Float = 1f,
    cap: StrokeCap = StrokeCap.Round,
    dash: androidx.compose.ui.graphics.PathEffect? = null,
) {
    drawPath(svg(d), c, alpha, Stroke(w, cap = cap, join = StrokeJoin.Round, pathEffect = dash))
}
// Box with corner radius r: box fills it, boxLine draws its outline inside the bounds.
fun DrawScope.box(x: Float, y: Float, w: Float, h: Float, r: Float, c: Color, alpha: Float = 1f) =
    drawRoundRect(c, Offset(x, y), Size(w, h), CornerRadius(r), alpha = alpha)
fun DrawScope.boxLine(x: Float, y: Float, w: Float, h: Float, r: Float, c: Color, sw: Float) {
    // Insets by half the stroke so the outline stays inside the box. For example, sw 4 moves the
    // rect in by 2 and shrinks it by 4.
    val q = sw / 2f
    drawRoundRect(c, Offset(x + q, y + q), Size(w - sw, h - sw), CornerRadius(r), Stroke(sw))
}
fun DrawScope.dot(cx: Float, cy: Float, r: Float, c: Color, alpha: Float = 1f) =
    drawCircle(c, r, Offset(cx, cy), alpha = alpha)
fun DrawScope.ring(cx: Float, cy: Float, r: Float, c: Color, sw: Float) =
    drawCircle(c, r, Offset(cx, cy), style = Stroke(sw))
fun DrawScope.oval(cx: Float, cy: Float, rx: Float, ry: Float, c: Color, alpha: Float = 1f) =
    drawOval(c, Offset(cx - rx, cy - ry), Size(rx * 2f, ry * 2f), alpha)
fun DrawScope.ovalLine(cx: Float, cy: Float, rx: Float, ry: Float, c: Color, sw: Float) =
    drawOval(c, Offset(cx - rx, cy - ry), Size(rx * 2f, ry * 2f), style = Stroke(sw))
// Native Android text placed by anchor. Optional [maxWidth] ellipsizes overflow.
fun DrawScope.label(
    text: String,
    x: Float,
    y: Float,
    size: Float,
    c: Color,
    mono: Boolean = false,
    anchor: Int = 0,
    spacing: Float = 0f,
    alpha: Float = 1f,
    maxWidth: Float = 0f,
) {
    var out = text
    // One paint per typeface is shared, so size, colour, spacing and alignment must be set on
    // every call.
    val paint = paints.getOrPut("$mono") {
        AndroidPaint(AndroidPaint.ANTI_ALIAS_FLAG).apply {
            typeface = Typeface.create(if (mono) Typeface.MONOSPACE else Typeface.DEFAULT, Typeface.BOLD)
            isFakeBoldText = !mono
        }
    }
    paint.textSize = size
    paint.color = c.copy(alpha = c.alpha * alpha).toArgb()
    // Android letterSpacing is in ems, so pixel spacing is divided by size. For example, spacing 2
    // at size 20 gives 0.1.
    paint.letterSpacing = if (size > 0f) spacing / size else 0f
    // With -1, x is the left edge; with 1, the right edge; any other value centres on x.
    paint.textAlign = when (anchor) {
        -1 -> AndroidPaint.Align.LEFT
        1 -> AndroidPaint.Align.RIGHT
        else -> AndroidPaint.Align.CENTER
    }

    if (maxWidth > 0f && paint.measureText(text) > maxWidth) {
        // Drops one character at a time until the text plus "..." fits, always keeping at least
        // one character. The trimEnd keeps a space from sitting before the dots.
        while (out.length > 1 && paint.measureText("$out...") > maxWidth) out = out.dropLast(1)
        out = out.trimEnd() + "..."
    }
    drawContext.canvas.nativeCanvas.drawText(out, x, y, paint)
}
// Moves the origin to (x, y) and, unless s is 1, scales by s around it while drawing block.
fun DrawScope.at(x: Float, y: Float, s: Float = 1f, block: DrawScope.() -> Unit) {
    drawContext.transform.translate(x, y)
    try {
        if (s == 1f) block() else withTransform({ scale(s, s, Offset.Zero) }, block)
    } finally {
        // Undoes the translate even if block throws. The scale is undone by withTransform.
        drawContext.transform.translate(-x, -y)
    }
}
fun DrawScope.turn(deg: Float, px: Float, py: Float, block: DrawScope.() -> Unit) =
    withTransform({ rotate(deg, Offset(px, py)) }, block)
fun DrawScope.grow(s: Float, px: Float, py: Float, block: DrawScope.() -> Unit) =
    withTransform({ scale(s, s, Offset(px, py)) }, block)

@Composable
fun SuArt(
    width: Dp,
    height: Dp,
    vbW: Float,
    vbH: Float,
    modifier: Modifier = Modifier,
    vbX: Float = 0f,
    vbY: Float = 0f,
    draw: DrawScope.(Motion) -> Unit,
) {
    // The clock is read inside the draw block, so each tick redraws the canvas.
    val clock by rememberArtClock()
    // Clipping stops art outside the viewbox from drawing beyond this canvas.
    Canvas(modifier.size(width, height).clipToBounds()) {
        val motion = Motion(clock)
        // Scale comes first, so the translate is in viewbox units. For example, a 300 px canvas
        // with vbW 150 scales by 2, and vbX 10 then shifts the drawing 20 px left.
        withTransform({ scale(size.width / vbW, size.height / vbH, pivot = Offset.Zero).also { translate(-vbX, -vbY) } }) {
            draw(motion)
        }
    }
}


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
    val p = LocalSignUpPalette.current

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


/** 6-digit code bubble beside a phone. Theme-colored. */
@Composable
fun CodeBubbleArt(
    bubble: Color,
    width: Dp = 350.dp,
    height: Dp = 170.dp,
) {
    val theme = LocalSignUpPalette.current
    SuArt(width, height, 350f, 170f) { m ->
        dot(175f, 88f, 76f, theme.light2) // soft circular backdrop
        translate(130f, 16f) {
            phoneFrame(90f, 150f)
            // The screen is inset evenly inside the frame: 5 + 80 + 5 = 90 wide, 9 + 132 + 9 = 150
            // tall.
            box(5f, 9f, 80f, 132f, 0f, theme.light)
        }
        // sliding speech bubble with the code
        translate(m.slideX(), 0f) {
            val a = m.slideA()
            box(168f, 44f, 150f, 50f, 16f, bubble, a)
            // The tail starts at y 92, 2 units above the bubble's bottom edge (44 + 50 = 94), so
            // the two overlap with no seam.
            fill("M180 92l-6 14 18-14z", bubble, a)
            label("482913", 243f, 76f, 22f, Color.White, true, spacing = 3f, alpha = a)
        }
        // bobbing check
        translate(0f, m.bob(600)) {
            dot(70f, 60f, 20f, Color.White)
            line("M60 60l7 7 13-14", theme.primary, 4f)
        }
    }
}

/** Map with a dropping pin and a scaled ring under it. Theme-colored. */
@Composable
fun MapArt(
    width: Dp = 350.dp,
    height: Dp = 200.dp,
) {
    val theme = LocalSignUpPalette.current
    SuArt(width, height, 350f, 200f) { m ->
        drawRect(Color(0xFFE8EDE4), Offset.Zero, Size(350f, 200f)) // land
        fill("M0 150c60-20 100 10 160-6s120-40 190-20v76H0z", Color(0xFFB9DAF8))
        box(250f, 16f, 84f, 56f, 12f, Color(0xFFBFE6D1))
        dot(272f, 38f, 8f, GREEN)
        dot(298f, 48f, 10f, GREEN)
        drawRect(Color.White, Offset(0f, 86f), Size(350f, 18f)) // road
        drawRect(Color.White, Offset(200f, 0f), Size(16f, 150f))
        val block = Color(0xFFDDE2EA)
        box(20f, 20f, 16f, 22f, 3f, block)
        box(58f, 16f, 40f, 28f, 3f, block)
        box(112f, 20f, 34f, 56f, 3f, block)
        box(152f, 36f, 40f, 40f, 3f, block)
        box(226f, 112f, 40f, 28f, 3f, block)
        box(20f, 112f, 60f, 26f, 3f, block)
        // The shadow stays outside the drop translate, so it stays put while the pin falls.
        oval(168f, 88f, 10f, 4f, INK, 0.2f) // pin shadow
        // It scales about the pin tip (168, 88), so the ring grows in place under the pin.
        scale(m.ringScale(), Offset(168f, 88f)) {
            dot(168f, 88f, 10f, theme.primary, m.ringAlpha() * 0.35f)
        }
        translate(0f, m.dropY()) {
            val a = m.dropA()
            fill("M168 88c-4-8-18-20-18-32a18 18 0 0 1 36 0c0 12-14 24-18 32z", theme.primary, a)
            dot(168f, 56f, 10f, Color.White, a)
            fill("M162 56h12l-1-5h-10zM163 56v6h10v-6", theme.primary, a)
        }
    }
}

/** Small flag badge: TH tricolor, otherwise a simplified striped flag with a canton and a dot. */
@Composable
fun FlagArt(
    country: String,
) {
    SuArt(22.dp, 14.dp, 22f, 14f) { _ ->
        if (country == "TH") {
            drawRect(Color(0xFFA51931), Offset.Zero, Size(22f, 14f)) // field
            // The stripes are symmetric: 2.3 + 9.4 + 2.3 = 14 and 4.7 + 4.6 + 4.7 = 14.
            drawRect(Color.White, Offset(0f, 2.3f), Size(22f, 9.4f))
            drawRect(Color(0xFF2D2A4A), Offset(0f, 4.7f), Size(22f, 4.6f))
        } else {
            drawRect(Color.White, Offset.Zero, Size(22f, 14f))
            for (i in 0 until 3) {
                drawRect(Color(0xFFCC0001), Offset(0f, i * 4.6f), Size(22f, 2.3f))
            }
            // The canton is drawn after the stripes so it covers them.
            drawRect(Color(0xFF010066), Offset(0f, 0f), Size(11f, 8f))
            dot(5f, 4f, 2.4f, Color(0xFFFFCC00))
        }
    }
}


private val RING = Color(0xFFD1361F)

@Composable
fun OwnerWaveArt(ownerLabel: String, width: Dp = 350.dp, height: Dp = 160.dp) {
    val palette = LocalSignUpPalette.current
    SuArt(width, height, 350f, 160f) { m ->
        // glow behind the figure
        dot(cx = 175f, cy = 92f, r = 70f, c = palette.light2)

        fill("M120 160c4-34 26-48 55-48s51 14 55 48z", palette.primary)

        // hair, face, eyes and smile
        fill("M134 92c0-30 18-50 41-50s41 20 41 50c0 18-8 30-17 37h-48c-9-7-17-19-17-37z", TEAL)
        oval(cx = 175f, cy = 88f, rx = 27f, ry = 30f, c = SKIN)
        // The fringe is painted after the face oval so it covers the top of the face.
        fill("M148 82c2-20 13-30 27-30s25 10 27 30c-7-11-16-14-27-14s-20 3-27 14z", TEAL)
        dot(cx = 165f, cy = 88f, r = 3f, c = INK)
        dot(cx = 185f, cy = 88f, r = 3f, c = INK)
        line(d = "M167 100c4 4 12 4 16 0", c = INK, w = 2.4f)

        // waving arm — pivots at the shoulder
        val wave = m.wave()
        // The pivot sits near the arm's start (226, 132), so the hand swings around the shoulder.
        rotate(wave, Offset(228f, 128f)) {
            line("M226 132l18-34", palette.primary, w = 13f)
            dot(246f, 92f, 10f, SKIN)
        }

        // bobbing label chip with the owner's name
        val bob = m.bob(600)
        translate(0f, bob) {
            // A radius of 15 on a 30-high box makes it a pill.
            box(44f, 104f, 76f, 30f, 15f, Color.White)
            boxLine(44f, 104f, 76f, 30f, 15f, Color(0xFFEADCD9), 1f)
            dot(60f, 119f, 8f, AMBER)
            line("M56 119l3 3 5-6", Color.White, w = 2f)
            label(ownerLabel, 74f, 123f, 11f, INK, anchor = -1)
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
                label("QuickParcel", 10f, 22f, 11f, Color.White, anchor = -1)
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
            line("M179 54l5 5 10-11", Color.White, w = 3f)
        }

        // dashed path toward the scooter; the moving phase makes it flow
        line(
            d = "M200 182 C 240 182, 250 140, 290 140",
            c = RIDER, w = 3f,
            dash = PathEffect.dashPathEffect(floatArrayOf(8f, 8f), phase = m.flow()),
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
            label(hoursText, x + w / 2f, 132f, fsize, INK)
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
    SuArt(width, height, vbW = 350f, vbH = 250f, draw = draw)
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
    SuArt(64.dp, 64.dp, vbW = 64f, vbH = 64f, draw = draw)
}


/** The setup code card slides over to the rider avatar. */
@Composable
fun SetupCodeArt(width: Dp = 350.dp, height: Dp = 200.dp) {
    val p = LocalSignUpPalette.current
    val liteIcon = ImageBitmap.imageResource(R.drawable.lsu_khaid_lite_icon)
    SuArt(width, height, 350f, 200f) { m ->
        // Ambient glow behind the scene.
        dot(175f, 104f, 88f, p.light2)

        // Code card sliding and fading.
        translate(m.slideX(), 0f) {
            // The card and its label read one alpha, so they fade together.
            val a = m.slideA()
            // The card spans x 20–148, so the label at x 84 is centred on it. The connector runs
            // 152–192, just short of the avatar at x 196.
            box(20f, 70f, 128f, 56f, 14f, RIDER, a)
            label("K7M-X9P", 84f, 105f, 19f, Color.White, true, spacing = 1.5f, alpha = a)
        }

        // Travelling connector to the rider.
        line(
            "M152 98h40", p.primary, 5f,
            dash = PathEffect.dashPathEffect(floatArrayOf(8f, 8f), m.flow())
        )

        // Rider avatar — floats gently.
        translate(196f, 46f) {
            // Scaling about the avatar's top-left corner grows it right and down only, so the
            // 100-unit tile spans about 104 units.
            scale(1.04f, 1.04f, Offset.Zero) {
                translate(0f, m.bob()) {
                    // The shadow is drawn before the clip and sits 3 units lower, so its bottom
                    // edge shows below the clipped icon.
                    box(0f, 3f, 100f, 100f, 24f, p.primaryDark.copy(alpha = 0.18f))
                    val path = Path()
                    path.addRoundRect(RoundRect(0f, 0f, 100f, 100f, CornerRadius(24f, 24f)))
                    // Clipping to the same 24-radius rect as the shadow keeps the icon's corners
                    // in line with the shadow's corners.
                    clipPath(path, ClipOp.Intersect) {
                        drawImage(
                            image = liteIcon, dstOffset = IntOffset.Zero, dstSize = IntSize(100, 100),
                            filterQuality = FilterQuality.High
                        )
                    }
                }
            }
        }

        // Restaurant badge pops in.
        val pop = m.pop(1200)
        // The pivot is the badge centre, so the pop grows from the middle of the white dot.
        scale(pop, pop, Offset(300f, 44f)) {
            dot(300f, 44f, 22f, Color.White)
            translate(300f, 44f) {
                scale(0.32f, 0.32f, Offset.Zero) {
                    restaurantGlyph(m, "8")
                }
            }
        }
    }
}


@Composable
fun TablesHeroArt(count: Int, width: Dp = 350.dp, height: Dp = 190.dp) {
    val p = LocalSignUpPalette.current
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
    val p = LocalSignUpPalette.current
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
                label(dish, 226f, y + 21f, 11f, INK, anchor = -1, alpha = a, maxWidth = 102f)
            }
        }
    }
}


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


@Composable fun PickupShelfArt(width: Dp = 350.dp, height: Dp = 200.dp) {
    val p = LocalSignUpPalette.current
    SuArt(width, height, 350f, 200f) { m ->
        box(0f, 0f, 350f, 200f, 22f, p.light2)
        box(30f, 120f, 290f, 12f, 4f, p.primaryDark)
        drawRect(p.primaryDark, Offset(40f, 132f), Size(10f, 50f))
        drawRect(p.primaryDark, Offset(300f, 132f), Size(10f, 50f))
        listOf(52f to ("K050" to 0), 148f to ("K051" to 600), 244f to ("K052" to 1_200)).forEach { (x, o) ->
            val y = m.bob(o.second) + 56f
            translate(x, y) {
                bag()
                box(12f, 38f, 28f, 12f, 3f, Color.White)
                label(o.first, 26f, 47.5f, 9f, INK, true)
            }
        }
        val pop = m.pop(900)
        // Scale about the dot's own centre so it pops in place; around the origin it would slide
        // in from the corner.
        withTransform({ scale(pop, pop, Offset(300f, 40f)) }) {
            dot(300f, 40f, 22f, Color.White)
            line("M300 28v12l8 5", p.primary, w = 4f)
        }
    }
}

/**
 * The shift is half of 84 by 64, so a plate drawn around the origin sits centred.
 */
@Composable fun PlateArt() = SuArt(84.dp, 64.dp, 84f, 64f, vbX = -42f, vbY = -32f) { _ -> plate() }

@Composable fun TraysArt(width: Dp = 350.dp, height: Dp = 190.dp) {
    val p = LocalSignUpPalette.current
    SuArt(width, height, 350f, 190f) { m ->
        box(0f, 0f, 350f, 190f, 22f, p.light2)
        listOf(Triple(30f, 124f, Color(0xFFC2453D)), Triple(92f, 131f, GREEN), Triple(154f, 138f, AMBER), Triple(216f, 145f, Color(0xFF7A3B1C))).forEach { (x, h, c) ->
            box(x, 120f, 54f, 34f, 6f, Color.White)
            boxLine(x, 120f, 54f, 34f, 6f, Color(0xFFEADCD9), 2f)
            // Fill spans h down to 150, four above the tray bottom at 154: h 124 gives 26, h 145
            // gives 5.
            box(x + 4f, h, 46f, 150f - h, 4f, c)
        }
        translate(175f, 64f) {
            dot(0f, 0f, 40f, Color.White)
            ring(0f, 0f, 37f, p.primary, 6f)
            // Masks the dial from twelve o'clock clockwise to 120 degrees, where 34.6, 20 lies on
            // the radius-40 circle.
            fill("M0 -40A40 40 0 0 1 34.6 20L0 0z", p.light2)
            withTransform({ rotate(m.spin(), Offset.Zero) }) { line("M0 0v-28", INK, w = 4f) }
            dot(0f, 0f, 5f, INK)
        }
    }
}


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
                scope.label(item, 254f, y + 24f, 11f, INK, anchor = -1, alpha = a, maxWidth = 74f)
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
        scope.line("M144 95h46", Color(0xFF037465), 5f, dash = PathEffect.dashPathEffect(floatArrayOf(8f, 8f), m.flow()))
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


@Composable
fun FileBadgeArt(tag: String) {
    // Matching is exact and case-sensitive, so any other tag, including lowercase "pdf", gets the
    // blue fallback colour.
    val color = when (tag) {
        "XLSX" -> Color(0xFF037465)
        "PDF" -> Color(0xFFE8684A)
        "CSV" -> GREEN
        else -> Color(0xFF1F5FD1)
    }
    SuArt(40.dp, 48.dp, 56f, 64f, vbX = -8f) { _ -> fileGlyph(tag, color) }
}

@Composable
fun SparkleArt() {
    SuArt(34.dp, 34.dp, 34f, 34f) { m ->
        box(0f, 0f, 34f, 34f, 10f, Color(0xFFFFF1D6))
        val s = m.pulse()
        // The star pulses around its own centre.
        scale(s, Offset(17f, 16.4f)) {
            fill("M17 7l2.6 6.8 6.8 2.6-6.8 2.6L17 25.8l-2.6-6.8-6.8-2.6 6.8-2.6z", AMBER)
        }
    }
}
