/*
 * Effect cleanup that marks hardware scanning inactive on the view model when disposed.
 */
package com.garnevel.retail.lite.ui.pos

import androidx.compose.runtime.DisposableEffectResult

class ScanActiveDisposable(private val vm: PosViewModel) : DisposableEffectResult {
    override fun dispose() {
        vm.setHardwareScanActive(false)
    }
}
