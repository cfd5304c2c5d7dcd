/*
 * Wraps ML Kit subject segmentation behind PhotoSubjectSegmenter as two suspend operations on the
 * default dispatcher. ensureModelReady checks whether the optional module is installed, starts a
 * download if it is not, and reports progress through onStatus until install completion, failure
 * or cancellation. segmentForegroundMask runs one segmentation and copies the foreground
 * confidence mask into a FloatArray. Both create a fresh segmenter per call and close it
 * afterward. Any failure becomes false or null instead of an exception.
 */
package com.garnevel.core.liteui.photo

import android.content.Context
import android.graphics.Bitmap
import com.google.android.gms.common.moduleinstall.InstallStatusListener
import com.google.android.gms.common.moduleinstall.ModuleInstall
import com.google.android.gms.common.moduleinstall.ModuleInstallRequest
import com.google.android.gms.common.moduleinstall.ModuleInstallStatusUpdate
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.segmentation.subject.SubjectSegmentation
import com.google.mlkit.vision.segmentation.subject.SubjectSegmenter
import com.google.mlkit.vision.segmentation.subject.SubjectSegmenterOptions
import java.nio.Buffer
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * 基于 ML Kit Subject Segmentation 的 [PhotoSubjectSegmenter] 实现。
 *
 * ML Kit Subject Segmentation 是 **optional 模块**（受设备 Play services 可用性影响）：
 * 通过 `ModuleInstall` 在运行时下载模型。
 *
 * - [ensureModelReady]：判断模块是否已就绪；未就绪则发起下载并把进度映射成 [CutoutModelStatus]，
 *   任何失败都返回 `false` 并置 [CutoutModelStatus.Unavailable]，不抛出。
 * - [segmentForegroundMask]：前景置信度遮罩；不可用或异常返回 null。
 */
object MlKitSubjectSegmenter : PhotoSubjectSegmenter {

    /**
     * Only the foreground confidence mask is enabled, so segmentForegroundMask has that mask to
     * read.
     */
    private fun newClient(): SubjectSegmenter = SubjectSegmentation.getClient(
        SubjectSegmenterOptions.Builder()
            .enableForegroundConfidenceMask()
            .build()
    )

    override suspend fun ensureModelReady(
        context: Context,
        onStatus: (CutoutModelStatus) -> Unit,
    ): Boolean = withContext(Dispatchers.Default) {
        // Any exception thrown inside falls through to getOrElse, which reports Unavailable and
        // returns false.
        runCatching {
            val segmenter = newClient()
            val client = ModuleInstall.getClient(context.applicationContext)
            try {
                // A failed availability query resolves to false rather than an error, so the code
                // goes on to attempt the install.
                val available = suspendCancellableCoroutine<Boolean> { cont ->
                    client.areModulesAvailable(segmenter)
                        .addOnSuccessListener { if (cont.isActive) cont.resume(it.areModulesAvailable()) }
                        .addOnFailureListener { if (cont.isActive) cont.resume(false) }
                }
                if (available) {
                    onStatus(CutoutModelStatus.Ready)
                    return@runCatching true
                }
                onStatus(CutoutModelStatus.Downloading(null))
                // This suspends until finish resumes it, and the resumed value becomes the
                // function's result.
                suspendCancellableCoroutine { cont: CancellableContinuation<Boolean> ->
                    // 用可空引用承接 listener，finish 能安全地反注册自身（避免在构造前引用自身）
                    var listenerRef: InstallStatusListener? = null
                    // The install listener's terminal states, the already-installed success path
                    // and the install failure all end here. finish unregisters the listener,
                    // reports the final status and resumes the continuation. The isActive check
                    // stops a second caller from resuming it again.
                    fun finish(ready: Boolean) {
                        listenerRef?.let { runCatching { client.unregisterListener(it) } }
                        listenerRef = null
                        onStatus(if (ready) CutoutModelStatus.Ready else CutoutModelStatus.Unavailable)
                        if (cont.isActive) cont.resume(ready)
                    }
                    val listener = InstallStatusListener { state ->
                        when (state.installState) {
                            ModuleInstallStatusUpdate.InstallState.STATE_COMPLETED -> finish(true)
                            ModuleInstallStatusUpdate.InstallState.STATE_FAILED,
                            ModuleInstallStatusUpdate.InstallState.STATE_CANCELED -> finish(false)
                            else -> {
                                val progress = state.progressInfo
                                // The byte counts are multiplied before dividing so the integer
                                // division keeps precision. For example, 30000 of 120000 bytes
                                // gives 3000000 / 120000 = 25. An unknown or zero total reports
                                // Downloading(null).
                                val pct = if (progress != null && progress.totalBytesToDownload > 0) {
                                    (progress.bytesDownloaded * 100 / progress.totalBytesToDownload)
                                        .toInt().coerceIn(0, 100)
                                } else {
                                    null
                                }
                                onStatus(CutoutModelStatus.Downloading(pct))
                            }
                        }
                    }
                    listenerRef = listener
                    // On cancellation the listener is removed without sending a final status to
                    // onStatus.
                    cont.invokeOnCancellation {
                        listenerRef?.let { runCatching { client.unregisterListener(it) } }
                        listenerRef = null
                    }
                    val request = ModuleInstallRequest.newBuilder()
                        .addApi(segmenter)
                        .setListener(listener)
                        .build()
                    // When the module is not already installed, success only means the request was
                    // accepted. Completion then arrives through the listener's STATE_COMPLETED
                    // update.
                    client.installModules(request)
                        .addOnSuccessListener { response ->
                            // 模块已安装：不会再调 listener，这里直接收尾
                            if (response.areModulesAlreadyInstalled()) finish(true)
                        }
                        .addOnFailureListener { finish(false) }
                }
            } finally {
                // The segmenter is only used here as the API handle for querying and installing
                // the module, and it is closed on every path.
                runCatching { segmenter.close() }
            }
        }.getOrElse {
            onStatus(CutoutModelStatus.Unavailable)
            false
        }
    }

    override suspend fun segmentForegroundMask(bitmap: Bitmap): FloatArray? =
        withContext(Dispatchers.Default) {
            runCatching {
                val segmenter = newClient()
                // A rotation of 0 treats the bitmap as already upright.
                val image = InputImage.fromBitmap(bitmap, 0)
                try {
                    suspendCancellableCoroutine<FloatArray?> { cont ->
                        segmenter.process(image)
                            .addOnSuccessListener { result ->
                                val mask = result.foregroundConfidenceMask
                                if (mask == null) {
                                    if (cont.isActive) cont.resume(null)
                                } else {
                                    (mask as Buffer).rewind()
                                    val out = FloatArray(mask.remaining())
                                    mask.get(out)
                                    if (cont.isActive) cont.resume(out)
                                }
                            }
                            .addOnFailureListener { if (cont.isActive) cont.resume(null) }
                    }
                } finally {
                    runCatching { segmenter.close() }
                }
            }.getOrNull()
        }
}
