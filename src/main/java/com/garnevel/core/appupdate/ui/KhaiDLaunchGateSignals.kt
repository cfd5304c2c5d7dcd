/*
 * Bundles one snapshot of the four inputs the launch gate combines, including whether the launch
 * timeout has elapsed.
 */
package com.garnevel.core.appupdate.ui

import com.garnevel.core.appupdate.UpdateCheckState
import com.garnevel.core.appupdate.UpdateManifest
import com.garnevel.core.appupdate.UpdateUiState

internal data class KhaiDLaunchGateSignals(
    val checkState: UpdateCheckState,
    val updateState: UpdateUiState,
    val pendingManifest: UpdateManifest?,
    val timedOut: Boolean,
)
