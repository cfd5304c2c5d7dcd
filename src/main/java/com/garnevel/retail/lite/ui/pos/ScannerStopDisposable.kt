/*
 * Effect cleanup that stops the view model's hardware scanner when disposed.
 */
package com.garnevel.retail.lite.ui.pos

import androidx.compose.runtime.DisposableEffectResult

class ScannerStopDisposable(private val vm: PosViewModel) : DisposableEffectResult {
    override fun dispose() {
        vm.stopHardwareScanner()
    }
}
