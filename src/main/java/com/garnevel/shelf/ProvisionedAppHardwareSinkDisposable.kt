/*
 * Clears the container's hardware scan sink when the Compose effect holding it is disposed.
 */
package com.garnevel.shelf

import androidx.compose.runtime.DisposableEffectResult

class ProvisionedAppHardwareSinkDisposable(private val activity: MainActivity) : DisposableEffectResult {
    override fun dispose() { activity.container.hardwareScanSink = null }
}
