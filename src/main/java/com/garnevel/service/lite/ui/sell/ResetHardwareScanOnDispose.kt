/*
 * When the effect is disposed, marks the hardware scan as inactive in the view model.
 */
package com.garnevel.service.lite.ui.sell

import androidx.compose.runtime.DisposableEffectResult

class ResetHardwareScanOnDispose(private val vm: SellViewModel) : DisposableEffectResult {
    override fun dispose() {
        vm.setHardwareScanActive(false)
    }
}
