/*
 * When its Compose effect is disposed, stops the view model's hardware scanner.
 */
package com.garnevel.mixedrice.lite.ui.pos

import androidx.compose.runtime.DisposableEffectResult

class PosHardwareScannerDisposer(
    private val vm: PosViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        vm.stopHardwareScanner()
    }
}
