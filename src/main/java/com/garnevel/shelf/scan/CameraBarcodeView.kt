/*
 * Shows a back-camera preview in Compose and scans each analysis frame for barcodes with ZXing,
 * sending decoded text to onDecoded on the main thread. AndroidView's factory stores the
 * PreviewView in state, which starts the binding effect. That effect binds Preview and
 * ImageAnalysis to the lifecycle and publishes the Camera, which the torch effect then uses. Each
 * frame is decoded upright, then again rotated 90 degrees clockwise. A result is repeated only
 * when its text differs from the last one or repeatGapMs has passed.
 */
package com.garnevel.shelf.scan

import android.content.Context
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer
import java.nio.ByteBuffer
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong

/**
 * CameraX Preview + ImageAnalysis で YUV フレームを取得し、ZXing MultiFormatReader で
 * QR / JAN / UPC / CODE128 / ITF などをデコードする。
 */
@Composable
fun CameraBarcodeView(
    torchOn: Boolean,
    onDecoded: (String) -> Unit,
    onCameraFailed: () -> Unit,
    modifier: Modifier = Modifier,
    repeatGapMs: Long = 2_000L,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current

    // The analyzer lives as long as the binding, so it reads this state to call the latest
    // onDecoded without rebinding the camera.
    val currentOnDecoded by rememberUpdatedState(onDecoded)
    var previewView by remember { mutableStateOf<PreviewView?>(null) }
    var boundCamera by remember { mutableStateOf<Camera?>(null) }
    // A single thread runs analyzer calls one at a time, so the shared reader and the last-result
    // fields are never used by two frames at once.
    val analysisExecutor = remember { Executors.newSingleThreadExecutor() }
    DisposableEffect(Unit) {
        onDispose { analysisExecutor.shutdown() }
    }

    // ZXing reader（フレームごとに再利用）
    val reader = remember {
        MultiFormatReader().apply {
            setHints(
                mapOf(
                    DecodeHintType.POSSIBLE_FORMATS to listOf(
                        BarcodeFormat.QR_CODE,
                        BarcodeFormat.EAN_13,
                        BarcodeFormat.EAN_8,
                        BarcodeFormat.UPC_A,
                        BarcodeFormat.UPC_E,
                        BarcodeFormat.CODE_128,
                        BarcodeFormat.CODE_39,
                        BarcodeFormat.ITF,
                        BarcodeFormat.DATA_MATRIX,
                    ),
                    DecodeHintType.TRY_HARDER to true,
                )
            )
        }
    }

    // The one-slot array is a mutable holder that the analyzer lambda can overwrite. Because the
    // timestamp starts at 0, the first decoded value always passes the repeat check.
    val lastDecodedText = remember { arrayOfNulls<String>(1) }
    val lastDecodedAtMs = remember { AtomicLong(0L) }

    // Torch 切り替え
    LaunchedEffect(boundCamera, torchOn) {
        // Runs again when binding publishes or clears the camera, or when torchOn changes. It does
        // nothing until a camera is bound or when the camera has no flash.
        val cam = boundCamera ?: return@LaunchedEffect
        if (cam.cameraInfo.hasFlashUnit()) {
            cam.cameraControl.enableTorch(torchOn)
        }
    }

    // Camera バインド
    DisposableEffect(previewView) {
        // previewView stays null until the AndroidView factory runs, so there is nothing to bind
        // yet.
        val view = previewView ?: return@DisposableEffect onDispose {}
        val providerFuture = ProcessCameraProvider.getInstance(context)
        val mainExecutor = ContextCompat.getMainExecutor(context)
        // If the provider future completes after this effect is disposed, the listener checks this
        // flag and unbinds instead of binding.
        var isDisposed = false

        providerFuture.addListener({
            if (isDisposed) {
                runCatching { providerFuture.get().unbindAll() }
                return@addListener
            }
            runCatching {
                val provider = providerFuture.get()

                val previewUseCase = Preview.Builder()
                    .build()
                    .also { it.setSurfaceProvider(view.surfaceProvider) }

                // KEEP_ONLY_LATEST drops frames that arrive during a slow decode, so stale frames
                // never queue up.
                val analyzer = ImageAnalysis.Builder()
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .build()
                    .apply {
                        setAnalyzer(analysisExecutor) { imageProxy ->
                            imageProxy.use { image ->
                                val decoded = decode(image, reader) ?: return@setAnalyzer
                                val now = System.currentTimeMillis()
                                // Example with repeatGapMs 2000: the same text at 0 ms and at 1500
                                // ms is reported once, then again at 2100 ms. A different text is
                                // reported at once.
                                if (decoded != lastDecodedText[0] || now - lastDecodedAtMs.get() >= repeatGapMs) {
                                    lastDecodedText[0] = decoded
                                    lastDecodedAtMs.set(now)
                                    mainExecutor.execute { currentOnDecoded(decoded) }
                                }
                            }
                        }
                    }

                // Clears any earlier binding so that only these two use cases are attached.
                provider.unbindAll()
                boundCamera = provider.bindToLifecycle(
                    lifecycleOwner,
                    CameraSelector.DEFAULT_BACK_CAMERA,
                    previewUseCase,
                    analyzer,
                )
            }.onFailure {
                // Any exception from get, use-case setup or binding ends up here, and boundCamera
                // is not updated.
                onCameraFailed()
            }
        }, mainExecutor)

        onDispose {
            isDisposed = true
            // Setting this to null restarts the torch effect, which then exits early.
            boundCamera = null
            // A future that is not done yet is handled by the listener through isDisposed.
            if (providerFuture.isDone) {
                runCatching { providerFuture.get().unbindAll() }
            }
        }
    }

    AndroidView(
        factory = { ctx ->
            PreviewView(ctx).also { view ->
                view.scaleType = PreviewView.ScaleType.FILL_CENTER
                previewView = view
            }
        },
        modifier = modifier,
    )
}

/**
 * Only the first plane is read; in a YUV frame that is the luminance data ZXing needs.
 */
private fun decode(image: ImageProxy, reader: MultiFormatReader): String? {
    val plane = image.planes.firstOrNull() ?: return null
    val buffer: ByteBuffer = plane.buffer
    // The bytes include any row padding, so rowStride, not width, is used as the row length.
    val data = ByteArray(buffer.remaining()).also(buffer::get)
    val rowStride = plane.rowStride

    // 正向き（0度）でデコード
    val source = PlanarYUVLuminanceSource(
        data, rowStride, image.height,
        0, 0, image.width, image.height,
        false,
    )
    decodeLuminance(reader, source)?.let { return it }

    // 90度回転して再試行
    val rotated = ByteArray(image.width * image.height)
    for (y in 0 until image.height) {
        val srcRow = y * rowStride
        for (x in 0 until image.width) {
            // 時計回り90度: (x, y) → (height-1-y, x)
            rotated[image.height * x + (image.height - 1 - y)] = data[srcRow + x]
        }
    }
    // The rotated buffer has no padding, so its row length equals image.height.
    val rotatedSource = PlanarYUVLuminanceSource(
        rotated, image.height, image.width,
        0, 0, image.height, image.width,
        false,
    )
    return decodeLuminance(reader, rotatedSource)
}

private fun decodeLuminance(
    reader: MultiFormatReader,
    source: PlanarYUVLuminanceSource
): String? = try {
    val bitmap = BinaryBitmap(HybridBinarizer(source))
    // A blank result text counts as no barcode.
    reader.decodeWithState(bitmap).text?.takeIf { it.isNotBlank() }
} catch (_: Exception) {
    null
} finally {
    // The reader is reused for both orientations and for every frame, so its state is reset after
    // each attempt, success or failure.
    reader.reset()
}
