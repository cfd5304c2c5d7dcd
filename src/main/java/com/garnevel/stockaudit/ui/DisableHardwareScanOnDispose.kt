/*
 * Compose disposal hook that switches hardware scanning off on the view model when its effect
 * leaves composition.
 */
package com.garnevel.stockaudit.ui

import androidx.compose.runtime.DisposableEffectResult

private class DisableHardwareScanOnDispose(
    private val vm: StockAuditViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        vm.setHardwareScanActive(false)
    }
}
