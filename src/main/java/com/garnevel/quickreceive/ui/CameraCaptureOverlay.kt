/*
 * Shows a full-screen back-camera preview and takes document photos in one of two modes: a single
 * page handed straight to onCaptured, or a long-receipt session that collects numbered parts and
 * hands over all their files at once. The overlay composable owns the state (one ImageCapture, the
 * PreviewView once it exists, the pending flag, the part list and a passing hint) and passes it
 * into the shoot and finish actions behind the shutter, Close, Back and Done controls. Each shot
 * writes a JPEG into the cache directory through CameraX. If CameraX reports an error or stays
 * silent for five seconds, the visible preview frame is saved in its place. Long-receipt parts
 * also keep a thumbnail and a faded strip from the bottom of their frame, which is drawn over the
 * top of the preview to line up the next shot.
 */
package com.garnevel.quickreceive.ui

import android.graphics.Bitmap
import androidx.activity.compose.BackHandler
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Undo
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.garnevel.core.stockops.automationId
import com.garnevel.quickreceive.R
import java.io.File
import kotlinx.coroutines.CoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.MutableState
import android.content.Context
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Lightweight CameraX overlay for QuickReceive document photos and long-receipt sessions.
 *
 * Multiple callbacks (CameraX callback, preview-frame save, 5s watchdog) share one in-flight
 * guard so exactly ONE file is ever delivered per capture and "Processing" can never spin forever.
 */
private const val ThumbnailWidthPx = 120
/**
 * Share of the frame height, from its bottom edge, kept as the overlap strip; for a 1920 px tall
 * frame that is 345 px.
 */
private const val OverlapGuideFraction = 0.18f
/**
 * Opacity of the overlap strip over the live preview, low enough that the camera image still shows
 * through it.
 */
private const val OverlapGuideAlpha = 0.35f

@Composable
fun CameraCaptureOverlay(
    mode: DocumentCaptureMode,
    onClose: () -> Unit,
    onCaptured: (File) -> Unit,
    onLongReceiptDone: (List<File>) -> Unit,
    onError: (String) -> Unit,
) {
    // The context supplies the cache directory, the main executor and the camera provider for this
    // overlay.
    val context = LocalContext.current
    // The camera is bound to this lifecycle owner, so CameraX opens and closes it as the hosting
    // screen starts and stops.
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    // Remembered so that the use case bound in the DisposableEffect below is the same instance the
    // shutter's shoot action calls takePicture on; a new instance per recomposition would be
    // unbound. Minimize-latency mode trades image quality for a faster shot.
    val imageCapture = remember { ImageCapture.Builder().setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY).build() }
    // Null until the AndroidView factory creates the view; setting it re-runs the camera-binding
    // effect, which is keyed on this value.
    val previewView = remember { mutableStateOf<PreviewView?>(null) }
    // True from the moment a shot starts until CameraX, the frame fallback or the watchdog settles
    // it; the shutter is disabled and shows a spinner while it is true.
    val capturePending = remember { mutableStateOf(false) }
    // Parts of the current long-receipt session in shot order. The title number, overlap guide,
    // part strip, Undo slot and Done label all read this list. In single-page mode nothing is ever
    // added to it, so it stays empty.
    val capturedParts = remember { mutableStateListOf<CapturedPart>() }
    // String resource of a hint shown above the controls; the LaunchedEffect below clears it after
    // a few seconds.
    val hintResID = remember { mutableStateOf<Int?>(null) }
    // Decides the whole layout: overlap guide, part strip, Undo, Done and the automation ids exist
    // only in long-receipt mode.
    val longReceipt = mode == DocumentCaptureMode.LongReceipt

    // Built again on each composition from the current part list and callbacks; Back, Close and
    // Done (when at least one part exists) all invoke it.
    val finish = CameraCaptureOverlayFinishAction(capturedParts, onLongReceiptDone, onClose)

    // Single in-flight guard: the first signal (CameraX result, frame fallback, or watchdog) wins and
    // resets `capturePending`; every later callback sees it false and does nothing, so one shot can
    // never deliver twice or stay "Processing" forever.
    val shoot = CameraCaptureOverlayShootAction(
        context, imageCapture, scope, capturePending, longReceipt, capturedParts, onCaptured,
        previewView, onLongReceiptDone, onError,
    )

    // Show a guiding hint for a few seconds, then clear it.
    LaunchedEffect(hintResID.value) {
        // Setting the hint to null also re-runs this effect, and the null check makes that run a
        // no-op. Setting the same hint again while it is showing leaves the key unchanged, so the
        // timer does not restart.
        if (hintResID.value != null) {
            delay(3500)
            hintResID.value = null
        }
    }

    // The system Back gesture ends the overlay the same way the Close button does.
    BackHandler { finish() }

    // On the first composition the view is still null, so the effect returns an empty disposal.
    // Once the factory sets the view, the effect runs again and binds the camera to it.
    DisposableEffect(previewView.value) {
        val view = previewView.value
        // Nothing has been bound yet, so there is nothing to release on dispose.
        if (view == null) return@DisposableEffect CameraCaptureOverlayEmptyDispose()
        // The provider arrives asynchronously; the listener runs on the main executor because use
        // cases must be bound on the main thread.
        val providerFuture = ProcessCameraProvider.getInstance(context)
        val mainExecutor = ContextCompat.getMainExecutor(context)
        providerFuture.addListener({
            runCatching {
                // get() does not block here because the listener only runs after the future has
                // completed.
                val provider = providerFuture.get()
                // Connects the preview use case to this PreviewView's surface before binding, so
                // frames appear as soon as the camera opens.
                val preview = Preview.Builder().build().also { it.setSurfaceProvider(view.surfaceProvider) }
                // Clears any use cases still bound from an earlier run of this effect, so the
                // preview and capture pair below is the only binding.
                provider.unbindAll()
                // Preview and capture share one back-camera session, so the preview bitmap used by
                // the fallbacks shows the same scene that takePicture records.
                provider.bindToLifecycle(lifecycleOwner, CameraSelector.DEFAULT_BACK_CAMERA, preview, imageCapture)
            }.onFailure { error ->
                failOrFinish(capturedParts, onLongReceiptDone, onError, "Camera failed: ${error.message ?: "unknown error"}")
            }
        }, mainExecutor)
        // The provider future is passed on so the camera can be released when the view changes or
        // the overlay leaves composition.
        CameraCaptureOverlayUnbindOnDispose(this, providerFuture)
    }

    // A black surface fills the screen behind the preview until the first camera frame arrives.
    Surface(modifier = Modifier.fillMaxSize().automationId("cameraCaptureScreen"), color = Color.Black) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            AndroidView(
                factory = { viewContext ->
                    PreviewView(viewContext).apply {
                        // FILL_CENTER crops rather than letterboxes, so the preview bitmap used
                        // for parts and fallbacks covers the whole screen area.
                        scaleType = PreviewView.ScaleType.FILL_CENTER
                        // Publishing the view from the factory is what triggers the binding effect
                        // above.
                        previewView.value = this
                    }
                },
                modifier = Modifier.fillMaxSize(),
            )

            // Faded strip from the bottom of the previous part, to line up the next shot.
            val overlapGuide = capturedParts.lastOrNull()?.overlapGuide
            // The guide comes from the newest part only; it is null when that part's preview
            // bitmap could not be read, and then no guide is shown.
            if (longReceipt && overlapGuide != null) {
                Column(modifier = Modifier.fillMaxWidth().align(Alignment.TopCenter).automationId("longReceiptOverlapGuide")) {
                    Image(
                        bitmap = overlapGuide,
                        contentDescription = null,
                        modifier = Modifier.fillMaxWidth().alpha(OverlapGuideAlpha),
                        contentScale = ContentScale.FillWidth,
                    )
                    // A solid line marks the cut edge, where the next shot's top should begin.
                    Box(Modifier.fillMaxWidth().height(2.dp).background(Color.White.copy(alpha = 0.8f)))
                    Text(
                        text = stringResource(R.string.receive_camera_overlap_hint),
                        modifier = Modifier.align(Alignment.CenterHorizontally).padding(top = 6.dp)
                            .clip(RoundedCornerShape(10.dp)).background(Color.Black.copy(alpha = 0.55f))
                            .padding(horizontal = 10.dp, vertical = 4.dp),
                        color = Color.White,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }

            // Top bar: Close (left), session title (center).
            Row(
                modifier = Modifier.fillMaxWidth().align(Alignment.TopCenter).statusBarsPadding().padding(18.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Close uses the same finish action as Back, so a long-receipt session with parts
                // still delivers them instead of discarding them.
                IconButton(
                    onClick = finish,
                    modifier = Modifier.size(48.dp)
                        .automationId(if (longReceipt) "btnLongReceiptClose" else "closeCameraButton")
                        .clip(CircleShape)
                        .background(Color.Black.copy(alpha = 0.55f)),
                ) { Icon(Icons.Filled.Close, contentDescription = stringResource(R.string.cancel), tint = Color.White) }
                // The title numbers the part about to be taken: after two parts it reads part 3.
                val title = if (longReceipt)
                    stringResource(R.string.receive_camera_part, (capturedParts.size + 1).toString())
                else
                    stringResource(R.string.receive_document_photo)
                Text(
                    text = title,
                    modifier = Modifier.clip(RoundedCornerShape(12.dp)).background(Color.Black.copy(alpha = 0.55f))
                        .padding(horizontal = 12.dp, vertical = 6.dp).automationId("cameraTitle"),
                    color = Color.White,
                    fontWeight = FontWeight.Bold,
                )
                // Same 48 dp as the Close button, so SpaceBetween leaves the title at the true
                // center.
                Spacer(Modifier.size(48.dp)) // balances the Close button so the title stays centered
            }

            // Bottom dock: helper hint, part strip, a capture row, and (long receipt) Done.
            Column(
                modifier = Modifier.fillMaxWidth().align(Alignment.BottomCenter).navigationBarsPadding().padding(horizontal = 18.dp, vertical = 16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // An explicit hint takes priority. Otherwise a long receipt with no parts yet
                // shows the start hint, which stays until the first part arrives.
                val hintShown = hintResID.value ?: if (longReceipt && capturedParts.isEmpty()) R.string.receive_camera_long_start_hint else null
                if (hintShown != null) {
                    Text(
                        text = stringResource(hintShown),
                        modifier = Modifier.clip(RoundedCornerShape(10.dp)).background(Color.Black.copy(alpha = 0.65f))
                            .padding(horizontal = 12.dp, vertical = 6.dp).automationId("cameraHint"),
                        color = Color.White,
                        fontSize = 13.sp,
                        textAlign = TextAlign.Center,
                    )
                }
                // The strip appears with the first part and disappears again if Undo removes every
                // part.
                if (longReceipt && capturedParts.isNotEmpty()) {
                    PartStrip(capturedParts)
                }

                // The capture row keeps the shutter dead-center by balancing side slots of equal width:
                // a clear Undo button on the left (long-receipt only) and a spacer on the right.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The slot keeps its 88 dp width even when empty, so the shutter does not
                    // shift when Undo appears.
                    Box(modifier = Modifier.width(88.dp), contentAlignment = Alignment.Center) {
                        // Undo is offered only in long-receipt mode and only when there is a part
                        // to remove.
                        if (longReceipt && capturedParts.isNotEmpty()) {
                            // Undo removes the newest part from the list and deletes its JPEG from
                            // the cache; the title, guide and strip then fall back to the previous
                            // part.
                            Column(
                                horizontalAlignment = Alignment.CenterHorizontally,
                                modifier = Modifier.clip(RoundedCornerShape(12.dp))
                                    .clickable { capturedParts.removeAt(capturedParts.lastIndex).file.delete() }
                                    .padding(6.dp)
                                    .automationId("btnLongReceiptUndo"),
                            ) {
                                // The same translucent circle as the Close button keeps the icon
                                // readable over a bright preview.
                                Box(modifier = Modifier.size(44.dp).clip(CircleShape).background(Color.Black.copy(alpha = 0.55f)), contentAlignment = Alignment.Center) {
                                    Icon(Icons.AutoMirrored.Filled.Undo, contentDescription = null, tint = Color.White)
                                }
                                Text(
                                    stringResource(R.string.receive_camera_undo_part),
                                    color = Color.White,
                                    fontSize = 11.sp,
                                    textAlign = TextAlign.Center,
                                    lineHeight = 13.sp,
                                )
                            }
                        }
                    }
                    // The white circle is the shutter; while a shot is pending it ignores taps,
                    // which keeps a second capture from starting before the first one settles.
                    Box(
                        modifier = Modifier.size(76.dp)
                            .clip(CircleShape)
                            .background(Color.White)
                            .clickable(enabled = !capturePending.value) { shoot() }
                            .automationId(if (longReceipt) "btnLongReceiptShutter" else "capturePhotoButton"),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The spinner stands in for the camera icon while capturePending is true
                        // and goes away once the shot settles.
                        if (capturePending.value) CircularProgressIndicator(
                            modifier = Modifier.size(32.dp),
                            color = MaterialTheme.colorScheme.onSurface,
                            strokeWidth = 3.dp,
                        ) else Icon(
                            Icons.Filled.PhotoCamera,
                            contentDescription = stringResource(R.string.receive_capture),
                            modifier = Modifier.size(34.dp),
                            tint = MaterialTheme.colorScheme.onSurface,
                        )
                    }
                    // The width matches the Undo slot, so SpaceBetween centers the shutter between
                    // two equal sides.
                    Spacer(Modifier.width(88.dp)) // mirrors the Undo slot so the shutter stays centered
                }

                // Done is shown only in long-receipt mode. Single-page mode ends as soon as one
                // shot is delivered.
                if (longReceipt) {
                    // Done with no parts shows a hint rather than closing, so the session cannot
                    // end by accident before its first part.
                    Button(
                        onClick = {
                            if (capturedParts.isEmpty()) hintResID.value = R.string.receive_camera_need_first_part else finish()
                        },
                        modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp).automationId("btnLongReceiptDone"),
                        shape = RoundedCornerShape(14.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary, contentColor = Color.White),
                    ) {
                        // The label follows the part count: 0 gives the plain label, 1 a singular
                        // form, and 3 the plural form with "3" filled in.
                        val label = when (capturedParts.size) {
                            0 -> stringResource(R.string.receive_camera_done)
                            1 -> stringResource(R.string.receive_camera_done_one_part)
                            else -> stringResource(R.string.receive_camera_done_parts, capturedParts.size.toString())
                        }
                        // The label is recomputed whenever capturedParts changes, because the list
                        // is snapshot state.
                        Text(label, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }
}

/** Delivers the parts of a long-receipt session, or closes when none were taken. */
internal fun cameraCaptureOverlayFinish(
    parts: List<CapturedPart>,
    onLongReceiptDone: (List<File>) -> Unit,
    onClose: () -> Unit,
) {
    // With parts the overlay ends by handing over their files in shot order; with none it simply
    // closes. In single-page mode the list is always empty, so this always closes.
    if (parts.isNotEmpty()) onLongReceiptDone(parts.map { it.file })
    else onClose()
}

/**
 * Takes one picture. A long-receipt shot joins [parts]; a single page goes to [onCaptured].
 * Ignored while a shot is pending.
 */
internal fun cameraCaptureOverlayShoot(
    context: Context,
    imageCapture: ImageCapture,
    captureScope: CoroutineScope,
    capturePending: MutableState<Boolean>,
    longReceipt: Boolean,
    parts: SnapshotStateList<CapturedPart>,
    onCaptured: (File) -> Unit,
    previewView: MutableState<PreviewView?>,
    onLongReceiptDone: (List<File>) -> Unit,
    onError: (String) -> Unit,
) {
    // A shot already in progress makes this call a no-op, as a second guard behind the disabled
    // shutter.
    if (capturePending.value) return
    // Long-receipt delivery reads the preview bitmap at the moment the shot settles to build the
    // part's thumbnail and guide, then appends it. Single-page delivery passes the file straight
    // on.
    val deliver = { file: File ->
        if (longReceipt) parts.add(previewView.value.capturedPart(file))
        else onCaptured(file)
    }
    // The flag is set before takePicture, so any tap during the call is already rejected.
    capturePending.value = true
    // A flag local to this one shot, shared by its three closures; it settles the shot even when
    // another shot's path has already reset the shared capturePending.
    var settled = false
    // The millisecond timestamp gives each shot its own cache file name, which the part strip also
    // uses as its item key.
    val file = File(context.cacheDir, "quick-receive-doc-${System.currentTimeMillis()}.jpg")
    val outputOptions = ImageCapture.OutputFileOptions.Builder(file).build()
    // Results arrive on the main executor, which is the same thread as the state writes in the
    // composition.
    imageCapture.takePicture(
        outputOptions,
        ContextCompat.getMainExecutor(context),
        object : ImageCapture.OnImageSavedCallback {
            // CameraX wrote the file, so it is delivered as it is, with no fallback.
            override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
                // A late success after the watchdog has already settled the shot is dropped here.
                if (settled || !capturePending.value) return
                settled = true
                capturePending.value = false
                deliver(file)
            }
            // A capture error is not final: the visible preview frame is written into the same
            // file and delivered as if CameraX had succeeded.
            override fun onError(exception: ImageCaptureException) {
                if (settled || !capturePending.value) return
                settled = true
                capturePending.value = false
                // Only when there is no preview bitmap, or writing it fails, is the shot reported
                // as failed; earlier long-receipt parts are still handed over first.
                if (previewView.value.saveVisibleFrame(file)) deliver(file)
                else failOrFinish(parts, onLongReceiptDone, onError, "Camera failed: ${exception.message ?: "capture error"}")
            }
        }
    )
    // A watchdog runs in the overlay's composition scope, so it is cancelled if the overlay leaves
    // composition before the timeout.
    captureScope.launch {
        // Five seconds with no callback from CameraX counts as a stuck capture.
        delay(5000)
        // If either CameraX callback already settled the shot, the watchdog does nothing.
        if (!settled && capturePending.value) {
            settled = true
            capturePending.value = false
            // The timeout takes the same preview-frame fallback as a capture error, with its own
            // failure message.
            if (previewView.value.saveVisibleFrame(file)) deliver(file)
            else failOrFinish(parts, onLongReceiptDone, onError, "Camera capture timed out.")
        }
    }
}

@Composable
private fun PartStrip(parts: List<CapturedPart>) {
    // The list state is remembered so scrolling survives recomposition while parts are added or
    // removed.
    val listState = rememberLazyListState()
    // Keep the newest part in view.
    LaunchedEffect(parts.size) {
        // Keyed on the count, this runs after each shot and each Undo, and scrolls to whichever
        // part is now last.
        if (parts.isNotEmpty()) listState.animateScrollToItem(parts.lastIndex)
    }
    // Tiles are centered while they fit the width and scroll sideways once there are more.
    LazyRow(
        modifier = Modifier.fillMaxWidth().automationId("longReceiptPartStrip"),
        state = listState,
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
    ) {
        // Each part is a numbered thumbnail tile; a part without a thumbnail shows its number
        // alone.
        val tile = CameraCaptureOverlayItemContent(parts)
        // Parts are keyed by file path, which is unique per shot, so Undo removes exactly the last
        // tile.
        items(
            parts.size,
            key = CameraCaptureOverlayItemKey({ _, part -> part.file.path }, parts),
            contentType = CameraCaptureOverlayItemContentType(parts),
        ) { index -> tile(this, index) }
    }
}

/**
 * Builds a part from the preview frame. With no view or no bitmap yet, or if any bitmap step
 * throws, the part keeps only its file and has neither a thumbnail nor a guide.
 */
private fun PreviewView?.capturedPart(file: File): CapturedPart {
    val bitmap = this?.bitmap ?: return CapturedPart(file, null, null)
    return runCatching {
        // The strip is 18% of the frame height and at least 1 px: a 1080x1920 frame gives 345 px.
        val stripHeight = (bitmap.height * OverlapGuideFraction).toInt().coerceAtLeast(1)
        val overlap = Bitmap.createBitmap(bitmap, 0, bitmap.height - stripHeight, bitmap.width, stripHeight)
        val wide = 720f
        // Only frames wider than 720 px are scaled down. For 1080 px the ratio is 0.667, giving a
        // 720x230 strip; a 640 px frame keeps its strip unscaled.
        val ratio = minOf(1f, wide / bitmap.width)
        val wideOverlap = if (ratio >= 1f) overlap else Bitmap.createScaledBitmap(overlap, wide.toInt(), (stripHeight * ratio).toInt().coerceAtLeast(1), true).also {
            // Once the scaled copy exists, the unscaled strip is no longer needed and is recycled.
            if (it !== overlap) overlap.recycle()
        }
        // The thumbnail is 120 px wide with the aspect ratio kept: 1080x1920 gives 120x213.
        val thumbnail = Bitmap.createScaledBitmap(bitmap, ThumbnailWidthPx, (bitmap.height * ThumbnailWidthPx.toFloat() / bitmap.width).toInt().coerceAtLeast(1), true)
        // The full frame is recycled after both smaller bitmaps have been cut from it; only those
        // are kept in the part.
        bitmap.recycle()
        CapturedPart(file, thumbnail.asImageBitmap(), wideOverlap.asImageBitmap())
    }.getOrElse { CapturedPart(file, null, null) }
}

/** Renders the live camera frame to disk when CameraX's file capture cannot complete. */
private fun PreviewView?.saveVisibleFrame(file: File): Boolean {
    // PreviewView.bitmap is null before the preview has drawn a frame, so the fallback fails at
    // once in that case.
    val bitmap = this?.bitmap ?: return false
    // The frame is written as a quality-92 JPEG into the file CameraX would have used. Any
    // exception, or a false return from compress, counts as failure.
    return runCatching { file.outputStream().use { stream -> bitmap.compress(Bitmap.CompressFormat.JPEG, 92, stream) } }.getOrDefault(false)
}

/** Hands any parts already kept to [onLongReceiptDone], then reports the error. */
private fun failOrFinish(parts: List<CapturedPart>, onLongReceiptDone: (List<File>) -> Unit, onError: (String) -> Unit, message: String) {
    // Parts already taken are delivered before the error, so one failed shot does not lose the
    // earlier parts of a long receipt; in single-page mode the list is empty and only the error is
    // reported.
    if (parts.isNotEmpty()) onLongReceiptDone(parts.map { it.file })
    // The error is reported in every case, even after parts were delivered.
    onError(message)
}
