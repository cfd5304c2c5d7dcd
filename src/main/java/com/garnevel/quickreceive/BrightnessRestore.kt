/*
 * Puts a window's saved screen brightness back when a Compose effect is disposed.
 */
package com.garnevel.quickreceive

import android.view.Window
import androidx.compose.runtime.DisposableEffectResult

internal class BrightnessRestore(
    private val window: Window?,
    private val previous: Float?,
) : DisposableEffectResult {
    override fun dispose() {
        val currentWindow = window ?: return
        val priorBrightness = previous ?: return
        val params = currentWindow.attributes
        params.screenBrightness = priorBrightness
        // Reassigning the attributes pushes the edited params to the window so they take effect.
        currentWindow.attributes = params
    }
}
