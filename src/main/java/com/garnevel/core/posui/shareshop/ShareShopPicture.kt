package com.garnevel.core.posui.shareshop

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.core.content.FileProvider
import com.garnevel.core.posui.encodeQr
import com.garnevel.feature.printing.EscPosRaster
import java.io.File

/**
 * The pictures of the share-my-shop flow, drawn off-screen: the QR alone, the share card (shop
 * name, call to action, QR, link) and the printer sticker built from the same card; plus handing a
 * card to the share sheet or the device pictures.
 */
object ShareShopPicture {

    /** The QR code for [url], [size] pixels square. */
    fun qr(url: String, size: Int): Bitmap = encodeQr(url, size)

    /** The square share card, [size] pixels on a side, black on white. */
    fun card(url: String, text: ShareShopCardText, size: Int): Bitmap {
        val out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        canvas.drawColor(Color.WHITE)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            textAlign = Paint.Align.CENTER
        }
        val margin = size / 16
        var y = margin.toFloat()
        // Name and call to action over the code, the link under it.
        paint.typeface = Typeface.DEFAULT_BOLD
        paint.textSize = size / 14f
        y += paint.textSize
        canvas.drawText(fit(text.shopName, paint, size - 2 * margin), size / 2f, y, paint)
        paint.typeface = Typeface.DEFAULT
        paint.textSize = size / 24f
        y += paint.textSize * 1.6f
        canvas.drawText(fit(text.caption, paint, size - 2 * margin), size / 2f, y, paint)
        val linkSize = size / 28f
        val qrSide = (size - y - margin - linkSize * 2.5f).toInt().coerceAtLeast(1)
        val qrTop = (y + paint.textSize).toInt()
        val qrLeft = (size - qrSide) / 2
        canvas.drawBitmap(qr(url, qrSide), null, Rect(qrLeft, qrTop, qrLeft + qrSide, qrTop + qrSide), null)
        paint.typeface = Typeface.MONOSPACE
        paint.textSize = linkSize
        canvas.drawText(fit(text.link, paint, size - 2 * margin), size / 2f, qrTop + qrSide + linkSize * 1.6f, paint)
        return out
    }

    /** The card as printer raster bytes, [widthDots] dots wide. */
    fun sticker(url: String, text: ShareShopCardText, widthDots: Int): ByteArray {
        val card = card(url, text, widthDots)
        val pixels = IntArray(widthDots * widthDots)
        card.getPixels(pixels, 0, widthDots, 0, 0, widthDots, widthDots)
        return EscPosRaster.encode(StickerRaster.monochrome(pixels, widthDots, widthDots))
    }

    /**
     * Offers [bitmap] (with [text], when given) to the system share sheet titled [chooser]. The
     * PNG is written to the share cache and lent through [ShareShopFileProvider].
     */
    fun share(context: Context, chooser: String, text: String?, bitmap: Bitmap) {
        val dir = File(context.cacheDir, "shareshop").also { it.mkdirs() }
        val file = File(dir, "shop-card.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.shareshop.files", file)
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "image/png"
            putExtra(Intent.EXTRA_STREAM, uri)
            if (text != null) putExtra(Intent.EXTRA_TEXT, text)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(Intent.createChooser(send, chooser).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /** Writes [bitmap] as [fileName] into the device's Pictures; false when it could not be saved. */
    fun saveToPictures(context: Context, bitmap: Bitmap, fileName: String): Boolean = runCatching {
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
            put(MediaStore.Images.Media.MIME_TYPE, "image/png")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
            }
        }
        val resolver = context.contentResolver
        val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return false
        val written = resolver.openOutputStream(uri)?.use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } ?: false
        // A half-written entry is taken out again rather than left as a broken picture.
        if (!written) resolver.delete(uri, null, null)
        written
    }.getOrDefault(false)

    /** [text] cut with an ellipsis to fit [width] pixels in [paint]. */
    private fun fit(text: String, paint: Paint, width: Int): String {
        if (paint.measureText(text) <= width) return text
        var end = text.length
        while (end > 0 && paint.measureText(text, 0, end) + paint.measureText("…") > width) end--
        return text.substring(0, end) + "…"
    }
}
