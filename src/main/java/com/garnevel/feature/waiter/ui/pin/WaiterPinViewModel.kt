/*
 * Collects a six-digit staff PIN from a keypad, looks up the matching waiter and signs them in,
 * with failed attempts counted by a shared limiter. Digit, backspace and clear events edit a
 * private pin string and mirror only its length into the StateFlow. The sixth digit triggers
 * verify, which runs the lookup in the injected scope. A match that is not discontinued records
 * success and signs in with its PIN blanked. A miss counts as a failure only when a roster exists.
 * The UI calls onSignedInHandled after reacting to signedIn, and onCooldownElapsed when a lockout
 * timer ends.
 */
package com.garnevel.feature.waiter.ui.pin

import com.garnevel.core.designsystem.components.PinAttemptLimiter
import com.garnevel.core.model.Employee
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Reaching this many digits starts verification, and onDigit ignores any further digits.
 */
private const val STAFF_PIN_LENGTH = 6

class WaiterPinViewModel(
    private val scope: CoroutineScope,
    private val limiter: PinAttemptLimiter,
    private val findWaiterByPin: suspend (String) -> Employee?,
    private val signIn: (Employee) -> Unit,
    private val refreshRoster: suspend () -> Unit = {},
    private val hasRoster: suspend () -> Boolean = { true },
) {
    private val _state = MutableStateFlow(WaiterPinUiState(locked = limiter.lockedOut))
    val state: StateFlow<WaiterPinUiState> = _state.asStateFlow()

    // Kept out of the UI state so only its length is exposed, and reset after every lookup.
    private var pin = ""

    fun onAppear() {
        pin = ""
        val locked = limiter.lockedOut
        _state.value = WaiterPinUiState(
            error = locked,
            triesLeft = if (locked) limiter.triesLeft else null,
            locked = locked,
        )
        // Refresh failures are swallowed, and the refresh runs in the background without blocking
        // input.
        scope.launch { runCatching { refreshRoster() } }
    }

    fun onDigit(digit: String) {
        val s = _state.value
        // Rejects anything but one ASCII digit, such as "12" or "a", and ignores input while the
        // pad is disabled or already full.
        if (!s.padEnabled || pin.length >= STAFF_PIN_LENGTH || digit.length != 1 || digit[0] !in '0'..'9') return
        pin += digit
        _state.value = s.copy(pinLength = pin.length, error = false, triesLeft = null, noRoster = false)
        if (pin.length == STAFF_PIN_LENGTH) verify()
    }

    fun onBackspace() {
        if (!_state.value.padEnabled || pin.isEmpty()) return
        pin = pin.dropLast(1)
        _state.update { it.copy(pinLength = pin.length, error = false, triesLeft = null, noRoster = false) }
    }

    fun onClear() {
        if (!_state.value.padEnabled || pin.isEmpty()) return
        pin = ""
        _state.update { it.copy(pinLength = 0, error = false, triesLeft = null, noRoster = false) }
    }

    fun onCooldownElapsed() {
        val locked = limiter.lockedOut
        // The previous tries count is kept only while still locked.
        _state.update { it.copy(locked = locked, error = locked, triesLeft = if (locked) it.triesLeft else null) }
    }

    fun onSignedInHandled() = _state.update { it.copy(signedIn = false) }

    private fun verify() {
        // Captured before launching because pin is reset while the lookup runs.
        val candidate = pin
        _state.update { it.copy(checking = true, error = false, triesLeft = null) }
        scope.launch {
            // A discontinued employee is treated the same as no match.
            val match = findWaiterByPin(candidate)?.takeIf { !it.isDiscontinued }
            pin = ""
            if (match != null) {
                limiter.recordSuccess()
                val clean = match.copy(pin = "")
                signIn(clean)
                val locked = limiter.lockedOut
                _state.value = WaiterPinUiState(signedIn = true, locked = locked, waiterName = clean.name)
            } else if (!hasRoster()) {
                val locked = limiter.lockedOut
                _state.value = WaiterPinUiState(error = true, noRoster = true, locked = locked)
            } else {
                limiter.recordFailure()
                val triesLeft = limiter.triesLeft
                val locked = limiter.lockedOut
                _state.value = WaiterPinUiState(error = true, triesLeft = triesLeft, locked = locked)
            }
        }
    }
}
