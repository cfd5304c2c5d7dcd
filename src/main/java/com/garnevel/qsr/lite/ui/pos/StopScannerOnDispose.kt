/*
 * On effect disposal, asks the view model to stop the hardware scanner.
 */
package com.garnevel.qsr.lite.ui.pos

import androidx.compose.runtime.DisposableEffectResult

internal class StopScannerOnDispose(
    private val vm: PosViewModel,
) : DisposableEffectResult {
  override fun dispose() {
    vm.stopHardwareScanner()
  }
}
