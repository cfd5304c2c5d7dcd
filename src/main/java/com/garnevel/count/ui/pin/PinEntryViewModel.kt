package com.garnevel.count.ui.pin

import com.garnevel.core.model.DemoRosterRow
import com.garnevel.count.R
import com.garnevel.count.domain.PIN_LENGTH
import com.garnevel.count.domain.resolveEmployeePin
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * PIN entry for attributing a count to an employee.
 *
 * A full 6-digit PIN is verified against the employee roster through
 * [resolveEmployeePin]; the outcome is folded into the display state by the pure
 * [resolutionOutcome].
 *
 * If the roster is unreachable, an explicit "Continue unattributed" is offered
 * ([continueUnattributed]).
 *
 * An unprovisioned install shows its setup notice ([R.string.pin_not_provisioned])
 * and skips the best-effort employee sync in [onAppear].
 *
 * A plain class over the [PinEntryContainer], usable without an Android runtime.
 */
class PinEntryViewModel(private val container: PinEntryContainer) {
    /**
     * Seeded from the limiter so a device that is already locked out shows that before any
     * keypress.
     */
    private val _state = MutableStateFlow(PinEntryUiState(lockedOut = container.pinLimiter.lockedOut))
    val state: StateFlow<PinEntryUiState> = _state.asStateFlow()

    /** The demo cashier list — see [PinEntryContainer.demoRoster]. */
    fun demoRoster(): (suspend () -> List<DemoRosterRow>)? = container.demoRoster()

    /** Reset the entry, surface an unprovisioned notice, and otherwise sync the roster (best-effort). */
    fun onAppear() {
        // Missing credentials mark the install as unprovisioned; the error flag and notice are set
        // together.
        val unprovisioned = container.provisioningStore.credentials() == null
        _state.value = PinEntryUiState(
            error = unprovisioned,
            chrome = if (unprovisioned) R.string.pin_not_provisioned else null,
            lockedOut = container.pinLimiter.lockedOut,
        )
        // An unprovisioned install never launches the sync.
        if (unprovisioned) return
        // Best-effort background sync on the IO dispatcher; a failure is swallowed.
        // `employeeSyncClient` may be null, in which case the sync is skipped.
        container.scope.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    container.employeeSyncClient()?.syncAll()
                }
            }
        }
    }

    fun onDigit(digit: String) {
        // All keypad input is ignored while padEnabled is false.
        if (!_state.value.padEnabled) return
        val cur = _state.value
        // Stops a seventh keypress from reaching verify again once the PIN is full.
        if (cur.pin.length >= PIN_LENGTH) return
        // Lockout is re-read from the limiter on every keypress, so the state follows the
        // limiter's current value.
        val next = cur.withDigit(digit).copy(lockedOut = container.pinLimiter.lockedOut)
        _state.value = next
        // Verification starts only on the keypress that makes the PIN exactly 6 digits long.
        if (next.pin.length == PIN_LENGTH) verify(next.pin)
    }

    fun onDelete() {
        if (!_state.value.padEnabled) return
        _state.value = _state.value.withDelete().copy(lockedOut = container.pinLimiter.lockedOut)
    }

    fun onClear() {
        if (!_state.value.padEnabled) return
        _state.value = _state.value.withClear().copy(lockedOut = container.pinLimiter.lockedOut)
    }

    /** Verify a 6-digit PIN against the employee roster; on an unprovisioned install
     *  only the setup notice is shown. */
    private fun verify(entered: String) {
        // Credentials are checked again here instead of relying on the result from onAppear.
        val creds = container.provisioningStore.credentials()
        if (creds == null) {
            _state.value = PinEntryUiState(
                error = true,
                chrome = R.string.pin_not_provisioned,
                lockedOut = container.pinLimiter.lockedOut,
            )
            return
        }
        // Loading state while the verify runs; any previous message is cleared.
        _state.update { it.copy(loading = true, error = false, chrome = null, triesLeft = null) }
        container.scope.launch {
            val resolution = resolveEmployeePin(
                container.employeePinClient(),
                container.employeeRoster,
                entered,
            )
            // The whole state is replaced, so the entered PIN is cleared after every outcome.
            _state.value = resolutionOutcome(resolution, container.pinLimiter)
        }
    }

    /**
     * "Continue unattributed": only allowed while [PinEntryUiState.offerUnattributed]
     * is set (after an unreachable verify), so a stray call is a no-op. Marks the
     * entry as signed in without an employee.
     */
    fun continueUnattributed() {
        // offerUnattributed is set only by an Unreachable outcome and cleared by any keypad edit.
        if (!_state.value.offerUnattributed) return
        _state.value = PinEntryUiState(
            signedIn = true,
            lockedOut = container.pinLimiter.lockedOut,
        )
    }

    /** Acknowledge the sign-in has been consumed. */
    fun onSignedInHandled() {
        // Resetting the flag stops a later collector from acting on the same sign-in twice.
        _state.update { it.copy(signedIn = false) }
    }

}
