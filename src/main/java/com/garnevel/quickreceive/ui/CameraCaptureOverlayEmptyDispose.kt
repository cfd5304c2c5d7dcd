package com.garnevel.quickreceive.ui

import androidx.compose.runtime.DisposableEffectResult

/** Dispose result that needs no cleanup. */
class CameraCaptureOverlayEmptyDispose : DisposableEffectResult {
    /**
     * Dispose does nothing, so leaving composition releases nothing here.
     */
    override fun dispose() = Unit
}
