/*
 * When the enclosing effect is disposed, switches the view model's hardware scan off.
 */
package com.garnevel.qsr.lite.ui.pos

import androidx.compose.runtime.DisposableEffectResult

internal class DeactivateScannerOnDispose(
    private val vm: PosViewModel,
) : DisposableEffectResult {
  override fun dispose() {
    vm.setHardwareScanActive(false)
  }
}
