/*
 * When its effect leaves composition, this turns the view model's hardware-scan flag off.
 */
package com.garnevel.coffee.lite.ui.pos

import androidx.compose.runtime.DisposableEffectResult

internal class HardwareScanDeactivateDisposable(
    private val viewModel: PosViewModel,
) : DisposableEffectResult {
    override fun dispose() { viewModel.setHardwareScanActive(false) }
}
