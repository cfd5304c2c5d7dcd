package com.garnevel.core.setupui

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.util.concurrent.Executors
import kotlin.jvm.internal.Ref

/**
 * Camera QR reader for setup codes and links.
 *
 * Until the camera runs it shows a Scan button; with the camera permission granted it binds a
 * CameraX preview and reads each frame with [QrDecoder] (ZXing), then [MlKitQr]. Each new text
 * read goes to [onDecoded] while [enabled]. [autoStart] opens the camera at once instead of on the
 * button; [showGuide] draws a framing square over the preview.
 *
 * A device without a camera, or whose camera cannot start, keeps the button disabled
 * ([QrScannerStatus.Unavailable]), so typing the code or link stays the way in.
 */
@Composable
fun QrScannerPanel(
    onDecoded: (String) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    autoStart: Boolean = false,
    showGuide: Boolean = false,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val hasCamera = remember(context) {
        context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)
    }
    var started by rememberSaveable { mutableStateOf(autoStart) }
    var status by remember {
        mutableStateOf(if (hasCamera) QrScannerStatus.Waiting else QrScannerStatus.Unavailable)
    }
    var permitted by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED,
        )
    }
    val askPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        permitted = granted
        if (!granted) status = QrScannerStatus.Denied
    }
    // Asked once per start; a refusal leaves the button to ask again.
    LaunchedEffect(started, hasCamera) {
        if (started && hasCamera && !permitted) askPermission.launch(Manifest.permission.CAMERA)
    }

    // Frames are read off the main thread; the executor ends with the panel.
    val analysisExecutor = remember { Executors.newSingleThreadExecutor() }
    DisposableEffect(analysisExecutor) { ExecutorShutdownEffect(analysisExecutor) }

    val currentEnabled = rememberUpdatedState(enabled)
    val currentOnDecoded = rememberUpdatedState(onDecoded)
    val previewView = remember(context) { PreviewView(context) }
    val camera = remember { mutableStateOf<Camera?>(null) }
    val cameraWanted = started && hasCamera && permitted
    DisposableEffect(lifecycleOwner, cameraWanted) {
        if (!cameraWanted) return@DisposableEffect EmptyDisposableEffect()
        status = QrScannerStatus.Waiting
        val disposed = Ref.BooleanRef()
        val mainExecutor = ContextCompat.getMainExecutor(context)
        // The same code held in view is handed on once, not on every frame.
        var lastText: String? = null
        val providerFuture = ProcessCameraProvider.getInstance(context)
        providerFuture.addListener(
            {
                if (disposed.element) return@addListener
                runCatching {
                    val provider = providerFuture.get()
                    val preview = Preview.Builder().build()
                    preview.setSurfaceProvider(previewView.surfaceProvider)
                    val analysis = ImageAnalysis.Builder()
                        .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                        .build()
                    analysis.setAnalyzer(analysisExecutor) { frame ->
                        val text = frame.use { readQr(it) } ?: return@setAnalyzer
                        mainExecutor.execute {
                            if (!disposed.element && currentEnabled.value && text != lastText) {
                                lastText = text
                                currentOnDecoded.value(text)
                            }
                        }
                    }
                    provider.unbindAll()
                    camera.value = provider.bindToLifecycle(
                        lifecycleOwner,
                        CameraSelector.DEFAULT_BACK_CAMERA,
                        preview,
                        analysis,
                    )
                }.onSuccess {
                    status = QrScannerStatus.Ready
                }.onFailure {
                    status = QrScannerStatus.Unavailable
                }
            },
            mainExecutor,
        )
        CameraUnbindEffect(disposed, providerFuture, this, camera)
    }

    Box(
        modifier = modifier.fillMaxWidth().heightIn(min = 56.dp),
        contentAlignment = Alignment.Center,
    ) {
        when {
            cameraWanted && status == QrScannerStatus.Ready -> {
                AndroidView(
                    factory = { previewView },
                    modifier = Modifier.fillMaxWidth().aspectRatio(1f),
                )
                if (showGuide) QrGuide(Modifier.fillMaxWidth().aspectRatio(1f))
            }
            cameraWanted && status == QrScannerStatus.Waiting -> CircularProgressIndicator()
            else -> OutlinedButton(
                onClick = {
                    started = true
                    // After a refusal the button asks again; the effect above only asks per start.
                    if (status == QrScannerStatus.Denied) askPermission.launch(Manifest.permission.CAMERA)
                },
                enabled = enabled && status != QrScannerStatus.Unavailable,
                modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp).automationId("btnScanQr"),
            ) {
                Icon(Icons.Filled.QrCodeScanner, contentDescription = null)
                Spacer(Modifier.width(12.dp))
                Text(stringResource(R.string.fullsetup_scan))
            }
        }
    }
}

/** The text of a QR code in [frame]: ZXing on the luminance plane first, then ML Kit. */
private fun readQr(frame: ImageProxy): String? {
    val plane = frame.planes.firstOrNull() ?: return null
    val buffer = plane.buffer
    val bytes = ByteArray(buffer.remaining()).also { buffer.get(it) }
    return QrDecoder.decodeLuminance(bytes, frame.width, frame.height, plane.rowStride)
        ?: MlKitQr.readFrame(frame)
}

/** A framing square over the middle of the preview. */
@Composable
private fun QrGuide(modifier: Modifier) {
    Canvas(modifier) {
        val side = size.minDimension * 0.7f
        drawRoundRect(
            color = Color.White,
            topLeft = Offset((size.width - side) / 2, (size.height - side) / 2),
            size = Size(side, side),
            cornerRadius = CornerRadius(16.dp.toPx()),
            style = Stroke(width = 3.dp.toPx()),
        )
    }
}
