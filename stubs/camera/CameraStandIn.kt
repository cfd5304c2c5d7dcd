/*
 * Stands for the device's camera app: the activity an ACTION_IMAGE_CAPTURE intent (ActivityResultContracts.TakePicture)
 * starts, which takes a picture into the EXTRA_OUTPUT uri it is handed and answers RESULT_OK. A JVM host such as
 * Robolectric has no camera and starts no activity for the intent, so the host hands the intent here: a plain picture
 * (a solid panel with a darker band, as a photo of a till slip would have some contrast) is written through the app's
 * content resolver into the uri, and the result the camera would send back is returned for the host to deliver. A
 * request without an output uri (ActivityResultContracts.TakePicturePreview) gets the picture back small, in the
 * result's "data" extra, as the camera app answers it.
 */
package stubs.camera

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.provider.MediaStore

object CameraStandIn {
    /** Pictures taken so far, by output uri. */
    val shots = mutableListOf<Uri>()

    /** Whether [intent] is a request the camera app answers. */
    fun handles(intent: Intent): Boolean = intent.action == MediaStore.ACTION_IMAGE_CAPTURE

    /**
     * Takes the picture [intent] asks for: writes a JPEG into its EXTRA_OUTPUT uri and returns the result code the
     * camera sends back (RESULT_CANCELED when it can't be written; RESULT_OK for a request without an output, whose
     * picture [preview] hands back).
     */
    @Suppress("DEPRECATION")
    fun shoot(context: Context, intent: Intent): Int {
        val out = intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT) ?: return Activity.RESULT_OK
        val picture = picture(WIDTH, HEIGHT)
        val written = runCatching {
            context.contentResolver.openOutputStream(out)?.use { picture.compress(Bitmap.CompressFormat.JPEG, 85, it) } ?: false
        }.getOrDefault(false)
        if (!written) return Activity.RESULT_CANCELED
        shots += out
        return Activity.RESULT_OK
    }

    /** The result data of a request without an output uri: the picture, small, in its "data" extra; else null. */
    fun preview(intent: Intent): Intent? =
        if (intent.hasExtra(MediaStore.EXTRA_OUTPUT)) null else Intent().putExtra("data", picture(WIDTH / 4, HEIGHT / 4))

    private fun picture(width: Int, height: Int): Bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also {
        Canvas(it).apply {
            drawColor(Color.rgb(236, 232, 220))
            drawRect(0f, height * 0.4f, width.toFloat(), height * 0.6f, Paint().apply { color = Color.rgb(60, 60, 60) })
        }
    }

    private const val WIDTH = 640
    private const val HEIGHT = 480
}
