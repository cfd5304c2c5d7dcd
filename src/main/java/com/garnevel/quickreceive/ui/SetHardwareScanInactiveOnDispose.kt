/*
 * Compose effect disposal that marks hardware scanning as inactive on the view model.
 */
package com.garnevel.quickreceive.ui

import androidx.compose.runtime.DisposableEffectResult

internal class SetHardwareScanInactiveOnDispose(private val vm: QuickReceiveViewModel) : DisposableEffectResult {
    override fun dispose() {
        vm.setHardwareScanActive(false)
    }
}
