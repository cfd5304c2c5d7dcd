/*
 * Compose effect disposal that stops the view model's hardware scanner.
 */
package com.garnevel.quickreceive.ui

import androidx.compose.runtime.DisposableEffectResult

internal class StopHardwareScannerOnDispose(private val vm: QuickReceiveViewModel) : DisposableEffectResult {
    override fun dispose() {
        vm.stopHardwareScanner()
    }
}
