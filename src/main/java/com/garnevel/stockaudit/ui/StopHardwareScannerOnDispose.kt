/*
 * Compose disposal hook that stops the view model's hardware scanner when its effect leaves
 * composition.
 */
package com.garnevel.stockaudit.ui

import androidx.compose.runtime.DisposableEffectResult

private class StopHardwareScannerOnDispose(
    private val vm: StockAuditViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        vm.stopHardwareScanner()
    }
}
