/*
 * When its effect is disposed, this tells the view model to stop the hardware scanner.
 */
package com.garnevel.coffee.lite.ui.pos

import androidx.compose.runtime.DisposableEffectResult

internal class StopHardwareScannerDisposable(
    private val viewModel: PosViewModel,
) : DisposableEffectResult {
    override fun dispose() { viewModel.stopHardwareScanner() }
}
