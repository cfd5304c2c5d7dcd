/*
 * Clears the view model's hardware-scan-active flag when the owning DisposableEffect is disposed.
 */
package com.garnevel.fullservice.lite.ui.pos

internal class HardwareScanActiveDisposer(
    private val vm: com.garnevel.fullservice.lite.ui.pos.PosViewModel,
) : androidx.compose.runtime.DisposableEffectResult {
    override fun dispose() {
        vm.setHardwareScanActive(false)
    }
}
