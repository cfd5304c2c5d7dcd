package com.garnevel.core.litemenu

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import coil3.compose.AsyncImage

// DishPicture shows a product photo when the item has an image key. Underneath it
// sits a generated visual — a coloured tile with a Canvas drawing of the dish kind —
// which stays visible while there is no photo or the photo does not load.

// AWS S3 public bucket URL prefix for images with keys starting with "public-"
private const val AWS_S3_BASE_URL = "https://s3.ap-southeast-1.amazonaws.com/example-bucket/"

/**
 * Build the photo URL for a dish from its image store key. Two key shapes are handled:
 *  - "public-..." keys → AWS S3 public bucket (direct URL)
 *  - all other keys → backend thumbnail endpoint ({key}-tile) under [baseUrl]
 * Returns null when there is no usable key, or no base URL for a non-public key,
 * which keeps the generated drawing as the image.
 */
internal fun dishPhotoUrl(imageStoreId: String?, baseUrl: String?): String? {
    val raw = imageStoreId?.trim()?.trimStart()
    if (raw.isNullOrBlank()) return null

    if (raw.startsWith("public-")) {
        return AWS_S3_BASE_URL + raw
    }

    val base = baseUrl?.trim()?.trimEnd()
    if (base.isNullOrBlank()) return null
    return "$base/api/stores/$raw-tile"
}

/**
 * A dish tile: the name picks the tone and, with the category, the drawing. When a
 * photo URL can be built and a connection is present, the photo is drawn over it.
 * Dimmed tiles use a grey surface, grey drawings and a faded photo.
 */
@Composable
fun DishPicture(
    name: String,
    category: String?,
    imageStoreId: String?,
    connection: LiteMenuConnection?,
    modifier: Modifier = Modifier,
    dimmed: Boolean = false,
) {
    val tone = Color(DishArtRules.TONES[DishArtRules.toneIndex(name)])
    val isItems = LocalLiteMenuKind.current == LiteMenuKind.Items
    val kind = remember(name, category, isItems) {
        if (isItems) DishArtRules.itemKindOf(name, category) else DishArtRules.kindOf(name, category)
    }
    val photoUrl = remember(imageStoreId, connection) {
        dishPhotoUrl(imageStoreId, connection?.baseUrl)
    }

    Box(
        modifier = modifier.background(if (dimmed) Color(0xFFE9ECF1) else tone),
        contentAlignment = Alignment.Center,
    ) {
        // The drawing goes first, so it shows until the photo loads (or stays, when
        // there is no photo at all).
        DishDrawing(
            kind = kind,
            modifier = Modifier.fillMaxWidth(0.62f).fillMaxSize(0.7f),
            dimmed = dimmed,
        )
        if (photoUrl != null && connection != null) {
            val context = LocalContext.current
            val loader = remember(connection) {
                DishImages.loader(context, connection.http)
            }
            AsyncImage(
                model = photoUrl,
                contentDescription = null,
                imageLoader = loader,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
                alpha = if (dimmed) 0.45f else 1f,
            )
        }
    }
}

/** One dish illustration, drawn as layered shapes so it reads at a glimpse. */
@Composable
fun DishDrawing(
    kind: DishKind,
    modifier: Modifier = Modifier,
    dimmed: Boolean = false,
) {
    val ink = if (dimmed) Color(0xFFB9C0CA) else Color.Unspecified
    Canvas(modifier = modifier) {
        when (kind) {
            DishKind.Rice -> drawRicePlate(ink)
            DishKind.Noodles -> drawBowl(ink)
            DishKind.Drink -> drawCup(ink)
            DishKind.Bread -> drawFlatbread(ink)
            DishKind.Plate -> drawPlate(ink)
            DishKind.Packet -> drawPacket(ink)
            DishKind.Bottle -> drawBottle(ink)
            DishKind.Carton -> drawCarton(ink)
        }
    }
}

// A white plate under the dish so the drawing sits on something instead of floating
// on the tone.
private fun DrawScope.plateUnder() {
    val w = size.width
    val h = size.height
    drawOval(
        color = Color.White,
        topLeft = Offset(w * 0.04f, h * 0.52f),
        size = Size(w * 0.92f, h * 0.42f),
    )
}

// Two steam wisps above a hot dish.
private fun DrawScope.steam(ink: Color) {
    val w = size.width
    val h = size.height
    val colour = ink.orDefault(0xFFA8B0BC)
    listOf(0.38f, 0.56f).forEach { x0 ->
        val wisp = Path().apply {
            moveTo(w * x0, h * 0.34f)
            cubicTo(
                x0 * w - w * 0.05f, h * 0.24f,
                x0 * w + w * 0.05f, h * 0.18f,
                x0 * w, h * 0.06f,
            )
        }
        drawPath(
            path = wisp,
            color = colour,
            style = Stroke(width = w * 0.04f, cap = StrokeCap.Round),
        )
    }
}

// ---- Dishes ------------------------------------------------------------------------

private fun DrawScope.drawRicePlate(ink: Color) {
    val w = size.width
    val h = size.height
    plateUnder()
    drawOval(
        color = ink.orDefault(0xFF5C7BE0),
        topLeft = Offset(w * 0.18f, h * 0.48f),
        size = Size(w * 0.64f, h * 0.34f),
    )
    // Rice mound.
    drawOval(
        color = ink.orDefault(0xFFFFFBF2),
        topLeft = Offset(w * 0.30f, h * 0.44f),
        size = Size(w * 0.30f, h * 0.24f),
    )
    drawCircle(ink.orDefault(0xFFE8684A), w * 0.045f, Offset(w * 0.68f, h * 0.60f))
    drawCircle(ink.orDefault(0xFF2E9E6A), w * 0.04f, Offset(w * 0.62f, h * 0.70f))
    steam(ink)
}

private fun DrawScope.drawBowl(ink: Color) {
    val w = size.width
    val h = size.height
    plateUnder()
    val bowl = Path().apply {
        moveTo(w * 0.14f, h * 0.50f)
        cubicTo(w * 0.18f, h * 0.90f, w * 0.82f, h * 0.90f, w * 0.86f, h * 0.50f)
        close()
    }
    drawPath(bowl, ink.orDefault(0xFFF2C230))
    val noodle = ink.orDefault(0xFFC47A12)
    for (i in 0..2) {
        val y = h * (0.54f + i * 0.07f)
        drawPath(
            path = Path().apply {
                moveTo(w * 0.24f, y)
                cubicTo(w * 0.36f, y - h * 0.05f, w * 0.48f, y + h * 0.05f, w * 0.60f, y)
                cubicTo(w * 0.66f, y - h * 0.03f, w * 0.72f, y + h * 0.03f, w * 0.76f, y)
            },
            color = noodle,
            style = Stroke(width = w * 0.03f, cap = StrokeCap.Round),
        )
    }
    drawCircle(ink.orDefault(0xFF2E9E6A), w * 0.035f, Offset(w * 0.40f, h * 0.50f))
    drawCircle(ink.orDefault(0xFFE8684A), w * 0.035f, Offset(w * 0.62f, h * 0.52f))
    steam(ink)
}

private fun DrawScope.drawCup(ink: Color) {
    val w = size.width
    val h = size.height
    val cup = Path().apply {
        moveTo(w * 0.30f, h * 0.10f)
        lineTo(w * 0.70f, h * 0.10f)
        lineTo(w * 0.64f, h * 0.92f)
        lineTo(w * 0.36f, h * 0.92f)
        close()
    }
    drawPath(cup, Color.White)
    drawPath(
        path = Path().apply {
            moveTo(w * 0.32f, h * 0.36f)
            lineTo(w * 0.68f, h * 0.36f)
            lineTo(w * 0.635f, h * 0.90f)
            lineTo(w * 0.365f, h * 0.90f)
            close()
        },
        color = ink.orDefault(0xFFC98E64),
    )
    drawOval(
        color = ink.orDefault(0xFFF6E3C5),
        topLeft = Offset(w * 0.32f, h * 0.31f),
        size = Size(w * 0.36f, h * 0.09f),
    )
    drawPath(
        path = cup,
        color = ink.orDefault(0xFFDDE2EA),
        style = Stroke(width = w * 0.025f, cap = StrokeCap.Butt),
    )
}

private fun DrawScope.drawFlatbread(ink: Color) {
    val w = size.width
    val h = size.height
    plateUnder()
    drawCircle(ink.orDefault(0xFFF6E3C5), w * 0.30f, Offset(w * 0.50f, h * 0.56f))
    // Char marks.
    val char = ink.orDefault(0xFFD9B27C)
    drawArc(
        color = char,
        startAngle = 200f,
        sweepAngle = 140f,
        useCenter = false,
        topLeft = Offset(w * 0.28f, h * 0.38f),
        size = Size(w * 0.44f, h * 0.30f),
        style = Stroke(width = w * 0.03f, cap = StrokeCap.Butt),
    )
    drawArc(
        color = char,
        startAngle = 200f,
        sweepAngle = 140f,
        useCenter = false,
        topLeft = Offset(w * 0.30f, h * 0.52f),
        size = Size(w * 0.40f, h * 0.26f),
        style = Stroke(width = w * 0.03f, cap = StrokeCap.Butt),
    )
}

private fun DrawScope.drawPlate(ink: Color) {
    val w = size.width
    val h = size.height
    plateUnder()
    drawOval(
        color = ink.orDefault(0xFFFFF7EA),
        topLeft = Offset(w * 0.24f, h * 0.50f),
        size = Size(w * 0.46f, h * 0.30f),
    )
    drawRoundRect(
        color = ink.orDefault(0xFFE9B48A),
        topLeft = Offset(w * 0.50f, h * 0.44f),
        size = Size(w * 0.30f, h * 0.18f),
        cornerRadius = CornerRadius(w * 0.05f, w * 0.05f),
    )
    drawCircle(ink.orDefault(0xFF2E9E6A), w * 0.04f, Offset(w * 0.36f, h * 0.60f))
    steam(ink)
}

// ---- Packaged goods ------------------------------------------------------------------

private fun DrawScope.drawPacket(ink: Color) {
    val w = size.width
    val h = size.height
    val foil = Path().apply {
        moveTo(w * 0.28f, h * 0.14f)
        lineTo(w * 0.72f, h * 0.14f)
        quadraticTo(w * 0.78f, h * 0.52f, w * 0.72f, h * 0.90f)
        lineTo(w * 0.28f, h * 0.90f)
        quadraticTo(w * 0.22f, h * 0.52f, w * 0.28f, h * 0.14f)
        close()
    }
    drawPath(foil, ink.orDefault(0xFF1F5FD1))
    // Crimped seams top and bottom.
    listOf(0.14f, 0.86f).forEach { y ->
        for (i in 0..5) {
            val x = w * (0.28f + i * 0.088f)
            drawLine(
                color = ink.orDefault(0xFF15449A),
                start = Offset(x, h * y),
                end = Offset(x + w * 0.044f, (y + 0.04f) * h),
                strokeWidth = w * 0.02f,
            )
        }
    }
    // White label with a coloured dot.
    drawRoundRect(
        color = Color.White,
        topLeft = Offset(w * 0.34f, h * 0.38f),
        size = Size(w * 0.32f, h * 0.22f),
        cornerRadius = CornerRadius(w * 0.04f, w * 0.04f),
    )
    drawCircle(ink.orDefault(0xFFF2A93B), w * 0.06f, Offset(w * 0.50f, h * 0.49f))
}

private fun DrawScope.drawBottle(ink: Color) {
    val w = size.width
    val h = size.height
    // Cap.
    drawRoundRect(
        color = ink.orDefault(0xFF2E9E6A),
        topLeft = Offset(w * 0.43f, h * 0.06f),
        size = Size(w * 0.14f, h * 0.10f),
        cornerRadius = CornerRadius(w * 0.02f, w * 0.02f),
    )
    val body = Path().apply {
        moveTo(w * 0.44f, h * 0.16f)
        lineTo(w * 0.56f, h * 0.16f)
        cubicTo(w * 0.56f, h * 0.28f, w * 0.66f, h * 0.30f, w * 0.66f, h * 0.40f)
        lineTo(w * 0.66f, h * 0.88f)
        quadraticTo(w * 0.66f, h * 0.94f, w * 0.60f, h * 0.94f)
        lineTo(w * 0.40f, h * 0.94f)
        quadraticTo(w * 0.34f, h * 0.94f, w * 0.34f, h * 0.88f)
        lineTo(w * 0.34f, h * 0.40f)
        cubicTo(w * 0.34f, h * 0.30f, w * 0.44f, h * 0.28f, w * 0.44f, h * 0.16f)
        close()
    }
    drawPath(body, ink.orDefault(0xFFBFE3F2))
    // Label with a coloured stripe.
    drawRect(
        color = Color.White,
        topLeft = Offset(w * 0.34f, h * 0.52f),
        size = Size(w * 0.32f, h * 0.20f),
    )
    drawRect(
        color = ink.orDefault(0xFFE8684A),
        topLeft = Offset(w * 0.34f, h * 0.58f),
        size = Size(w * 0.32f, h * 0.06f),
    )
    drawPath(
        path = body,
        color = ink.orDefault(0xFF8FB8C9),
        style = Stroke(width = w * 0.02f, cap = StrokeCap.Butt),
    )
}

private fun DrawScope.drawCarton(ink: Color) {
    val w = size.width
    val h = size.height
    val front = Rect(w * 0.22f, h * 0.30f, w * 0.72f, h * 0.90f)
    drawRect(ink.orDefault(0xFFFFFFFF), front.topLeft, Size(w * 0.50f, h * 0.60f))
    drawPath(
        path = Path().apply {
            moveTo(front.left, front.top)
            lineTo(w * 0.36f, h * 0.16f)
            lineTo(w * 0.86f, h * 0.16f)
            lineTo(front.right, front.top)
            close()
        },
        color = ink.orDefault(0xFFFDE3DC),
    )
    drawPath(
        path = Path().apply {
            moveTo(front.right, front.top)
            lineTo(w * 0.86f, h * 0.16f)
            lineTo(w * 0.86f, h * 0.76f)
            lineTo(front.right, h * 0.90f)
            close()
        },
        color = ink.orDefault(0xFFE8B4A8),
    )
    // Band across the front.
    drawRect(
        color = ink.orDefault(0xFFD1361F),
        topLeft = Offset(w * 0.22f, h * 0.48f),
        size = Size(w * 0.50f, h * 0.14f),
    )
    drawRect(
        color = ink.orDefault(0xFFDDE2EA),
        topLeft = front.topLeft,
        size = Size(w * 0.50f, h * 0.60f),
        style = Stroke(width = w * 0.015f, cap = StrokeCap.Butt),
    )
}

// Unspecified ink means "use the drawing's own colour".
private fun Color.orDefault(fallback: Long): Color = if (this == Color.Unspecified) Color(fallback) else this
