/*
 * Stops the view model's hardware scanner when the owning DisposableEffect is disposed or
 * restarted.
 */
package com.garnevel.fullservice.lite.ui.pos

internal class HardwareScannerDisposer(
    private val vm: com.garnevel.fullservice.lite.ui.pos.PosViewModel,
) : androidx.compose.runtime.DisposableEffectResult {
    override fun dispose() {
        vm.stopHardwareScanner()
    }
}
