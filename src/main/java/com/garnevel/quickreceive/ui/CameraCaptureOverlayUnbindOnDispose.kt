/*
 * Disposal result that releases the camera when the composable effect leaves composition.
 */
package com.garnevel.quickreceive.ui

import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import com.google.common.util.concurrent.ListenableFuture

/** Unbinds all camera use cases on dispose, ignoring any failure. */
class CameraCaptureOverlayUnbindOnDispose(
    val disposableEffectScope: DisposableEffectScope,
    val providerFuture: ListenableFuture<ProcessCameraProvider>
) : DisposableEffectResult {
    /**
     * get() blocks until the provider future completes, and the empty let discards the Result so
     * dispose returns Unit.
     */
    override fun dispose() = runCatching { providerFuture.get().unbindAll() }.let { }
}
