/*
 * When its effect is disposed, marks hardware scanning inactive on the view model.
 */
package com.garnevel.mixedrice.lite.ui.pos

import androidx.compose.runtime.DisposableEffectResult

class PosScanActiveDisposer(
    private val vm: PosViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        vm.setHardwareScanActive(false)
    }
}
