/*
 * When the owning Compose DisposableEffect is disposed, this turns hardware scanning off in the
 * model.
 */
package com.garnevel.count.ui.count

import androidx.compose.runtime.DisposableEffectResult

internal class HardwareScanDisposable(
    private val model: CountViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        model.setHardwareScanActive(false)
    }
}
