/*
 * When the effect is disposed, asks the view model to stop the hardware scanner.
 */
package com.garnevel.service.lite.ui.sell

import androidx.compose.runtime.DisposableEffectResult

class StopScannerOnDispose(private val vm: SellViewModel) : DisposableEffectResult {
    override fun dispose() {
        vm.stopHardwareScanner()
    }
}
