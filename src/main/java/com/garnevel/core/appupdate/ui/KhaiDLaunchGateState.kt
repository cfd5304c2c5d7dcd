/*
 * Turns the update check, updater state, pending manifest and a launch timer into a stream of gate
 * states: launch screen, app content or a blocking required-update screen. The inputs are combined
 * into signals, each signal is mapped by priority, and repeated states are dropped.
 */
package com.garnevel.core.appupdate.ui

import com.garnevel.core.appupdate.UpdateCheckState
import com.garnevel.core.appupdate.UpdateManifest
import com.garnevel.core.appupdate.UpdateUiState
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flow

internal enum class KhaiDLaunchGateState {
    Launch,
    Content,
    Required,
}

private const val KHAID_LAUNCH_TIMEOUT_MILLIS: Long = 2_500

internal fun khaiDLaunchGateStates(
    checkState: StateFlow<UpdateCheckState>,
    updateState: StateFlow<UpdateUiState>,
    pendingManifest: StateFlow<UpdateManifest?>,
    isRequired: (UpdateManifest) -> Boolean,
    timeoutMillis: Long = KHAID_LAUNCH_TIMEOUT_MILLIS,
): Flow<KhaiDLaunchGateState> {
    // Emits false at once so combine can produce a first value before the delay, then true after
    // the timeout, which is 2500 ms by default.
    val timedOut =
        flow {
            emit(false)
            delay(timeoutMillis)
            emit(true)
        }
    val signals =
        combine(checkState, updateState, pendingManifest, timedOut) { check, update, pending, did_timeout ->
            KhaiDLaunchGateSignals(check, update, pending, did_timeout)
        }
    // Once the launch screen has been left, it is never shown again.
    var launch_finished = false
    return flow {
        signals.collect { signal ->
            val update = signal.updateState as? UpdateUiState.Available
            // A required pending manifest only counts while the updater is not idle.
            val saved_required_update =
                signal.pendingManifest?.let(isRequired) == true &&
                    signal.updateState !is UpdateUiState.Idle
            val waiting_for_first_check =
                signal.checkState == UpdateCheckState.NotStarted ||
                    signal.checkState == UpdateCheckState.Checking
            val state =
                when {
                    // Required beats everything, even after content was shown; otherwise Launch
                    // holds only while the first check is pending and the timer has not fired.
                    update?.required == true || saved_required_update -> KhaiDLaunchGateState.Required
                    launch_finished -> KhaiDLaunchGateState.Content
                    waiting_for_first_check && !signal.timedOut -> KhaiDLaunchGateState.Launch
                    else -> KhaiDLaunchGateState.Content
                }
            // Required also ends the launch phase, so if it later clears, the gate falls back to
            // Content.
            if (state != KhaiDLaunchGateState.Launch) launch_finished = true
            emit(state)
        }
    }.distinctUntilChanged()
}
