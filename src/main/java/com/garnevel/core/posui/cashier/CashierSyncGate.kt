package com.garnevel.core.posui.cashier

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Shared cashier-screen sync gate.
 *
 * Runs [sync] when the cashier screen is activated and exposes its progress as [state];
 * [awaitSync] marks the state as waiting until the running sync finishes.
 */
class CashierSyncGate(
    private val scope: CoroutineScope,
    private val isOnline: () -> Boolean,
    private val sync: suspend () -> Int?,
    /** When true, a null result from [sync] counts as a failure. */
    private val nullMeansFailure: Boolean = true,
    /** Fallback error when the sync failed without throwing. */
    private val lastFailure: () -> Throwable? = { null },
) {
    private val _state = MutableStateFlow(CashierSyncUiState())
    val state: StateFlow<CashierSyncUiState> = _state.asStateFlow()

    private var job: Job? = null

    /** Starts a sync unless one is already running or the device is offline. */
    fun onCashierScreenActivated() {
        // Repeat activations while a sync runs are ignored, so only one sync job exists at a time.
        if (job?.isActive == true) return
        // Offline activation leaves the previous result on show.
        if (!isOnline()) return

        _state.value = CashierSyncUiState(phase = CashierSyncPhase.Syncing)
        job = scope.launch {
            val result = runCatching { sync() }
            // A cancelled gate stops here instead of recording its cancellation as a failure.
            ensureActive()
            val count = result.getOrNull()
            // With nullMeansFailure false, a null result ends as Done with a null count.
            val failed = result.isFailure || (nullMeansFailure && count == null)
            _state.update {
                // A thrown exception wins; lastFailure is read only for a failure without a throw.
                it.copy(
                    phase = if (failed) CashierSyncPhase.Failed else CashierSyncPhase.Done,
                    itemCount = if (failed) null else count,
                    failure = result.exceptionOrNull() ?: if (failed) lastFailure() else null,
                )
            }
        }
    }

    /** Waits for the current cashier sync to finish, flagging the state as waiting meanwhile. */
    suspend fun awaitSync() {
        val activeJob = job ?: return
        if (!activeJob.isActive) return

        _state.update { it.copy(holdingPin = true) }
        // Waiting is cleared even if the caller is cancelled while joining.
        try {
            activeJob.join()
        } finally {
            _state.update { it.copy(holdingPin = false) }
        }
    }
}
