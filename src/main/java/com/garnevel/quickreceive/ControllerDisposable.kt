/*
 * Closes the given receive controller when a Compose effect is disposed; a null controller is
 * ignored.
 */
package com.garnevel.quickreceive

import androidx.compose.runtime.DisposableEffectResult

internal class ControllerDisposable(
    private val controller: CounterReceiveController?,
) : DisposableEffectResult {
    override fun dispose() {
        controller?.close()
    }
}
