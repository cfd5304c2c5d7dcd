package com.garnevel.core.litemenu

import androidx.compose.runtime.DisposableEffectResult

/**
 * Stops the scanner when the editor leaves the composition.
 */
private class ScannerStopper(
    private val vm: DishEditorViewModel,
) : DisposableEffectResult {
    /**
     * Runs whenever the owning effect is disposed, including when its keys change.
     */
    override fun dispose() {
        vm.stopScanner()
    }
}
