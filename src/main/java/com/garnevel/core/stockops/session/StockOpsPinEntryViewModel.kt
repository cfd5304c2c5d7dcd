package com.garnevel.core.stockops.session

import com.garnevel.core.designsystem.components.PinAttemptLimiter
import com.garnevel.core.stockops.R
import com.garnevel.core.stockops.StockOpsApiClient
import com.garnevel.core.stockops.VerifyPinResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** PIN length for the kiosk entry PIN. */
const val ENTRY_PIN_LENGTH = 6

/**
 * PIN entry for the stock app. A full PIN is resolved through [resolveEntryPin]: a proven
 * employee is signed in, a refused PIN counts against the [limiter], and an unreachable backend
 * offers continuing without attribution ([continueUnattributed]).
 *
 * @param now clock handed to the PIN resolver.
 */
class StockOpsPinEntryViewModel(
    private val scope: CoroutineScope,
    private val session: StockOpsSession,
    private val employeeDirectory: EmployeeDirectory,
    private val limiter: PinAttemptLimiter,
    private val verify: suspend (String) -> VerifyPinResult?,
    /** API client used to refresh the employee directory after an online sign-in; none by default. */
    private val apiClient: () -> StockOpsApiClient? = { null },
    /** Update refresh run after an online sign-in; failures are swallowed. */
    private val refreshUpdate: suspend () -> Unit = {},
    private val now: () -> Long = { System.currentTimeMillis() },
) {
    // Seeded from the limiter so a lockout that is already running shows before any key is
    // pressed.
    private val _state = MutableStateFlow(PinEntryUiState(locked = limiter.lockedOut))
    val state: StateFlow<PinEntryUiState> = _state.asStateFlow()

    private var pin = ""

    fun onAppear() {
        _state.value = _state.value.copy(locked = limiter.lockedOut)
    }

    fun onDigit(digit: String) {
        // Input is ignored while a check is running or the limiter is locked out, and digits
        // beyond the sixth are dropped.
        if (_state.value.checking || limiter.lockedOut || pin.length >= ENTRY_PIN_LENGTH) return
        pin += digit
        _state.value = _state.value.copy(
            pinLength = pin.length,
            messageId = null,
            triesLeft = null,
            locked = limiter.lockedOut,
            offerUnattributed = false,
        )
        // The sixth digit submits on its own; there is no separate confirm step.
        if (pin.length == ENTRY_PIN_LENGTH) submit()
    }

    fun onDelete() {
        if (_state.value.checking) return
        pin = pin.dropLast(1)
        _state.value = _state.value.copy(
            pinLength = pin.length, messageId = null, triesLeft = null,
            locked = limiter.lockedOut, offerUnattributed = false,
        )
    }

    fun onClear() {
        if (_state.value.checking) return
        pin = ""
        _state.value = _state.value.copy(
            pinLength = 0, messageId = null, triesLeft = null,
            locked = limiter.lockedOut, offerUnattributed = false,
        )
    }

    private fun submit() {
        // Snapshot the PIN before launching, because the coroutine runs later and the field is
        // cleared on every outcome.
        val attempt = pin
        // With checking set, onDigit, onDelete and onClear all return early until a result
        // replaces the state.
        _state.value = _state.value.copy(checking = true, messageId = null, triesLeft = null, offerUnattributed = false)
        scope.launch {
            when (val resolution = resolveEntryPin(verify, employeeDirectory, attempt, now)) {
                is EntryResolution.Proven -> {
                    // Scrub immediately.
                    pin = ""
                    limiter.recordSuccess()
                    session.signIn(resolution.employee)
                    _state.value = PinEntryUiState(locked = limiter.lockedOut, offlineProven = !resolution.online)
                    // After an online sign-in, refresh the cached directory and run the update
                    // refresh in the background.
                    if (resolution.online) refreshAfterOnlineSignIn()
                }
                EntryResolution.Refused -> {
                    pin = ""
                    limiter.recordFailure()
                    _state.value = PinEntryUiState(
                        messageId = R.string.entry_pin_wrong,
                        triesLeft = limiter.triesLeft,
                        locked = limiter.lockedOut,
                    )
                }
                // An unreachable backend does not call recordFailure, so an outage never uses up
                // tries or causes a lockout.
                EntryResolution.Unreachable -> {
                    pin = ""
                    _state.value = PinEntryUiState(
                        messageId = R.string.entry_pin_unreachable,
                        locked = limiter.lockedOut,
                        offerUnattributed = true,
                    )
                }
            }
        }
    }

    /**
     * Post-sign-in refresh on an online unit: re-pull the employee directory into the cache, then
     * run the update refresh.
     */
    private fun refreshAfterOnlineSignIn() {
        // Runs in its own coroutine, so a slow or failing refresh cannot delay the sign-in that
        // has already been published.
        scope.launch {
            try {
                // With no client, the directory cache is left as it is, but refreshUpdate still
                // runs.
                apiClient()?.getEmployees()?.let { employeeDirectory.cache(it) }
                refreshUpdate()
            } catch (_: Throwable) {
                // Best-effort; failures are ignored.
            }
        }
    }

    /** Continues without attribution; only allowed while it is offered. */
    fun continueUnattributed() {
        // Only the Unreachable result sets this flag, and any later key press clears it, so a
        // stale offer cannot be used.
        if (!_state.value.offerUnattributed) return
        pin = ""
        _state.value = PinEntryUiState(locked = limiter.lockedOut)
        session.signInUnattributed()
    }
}
