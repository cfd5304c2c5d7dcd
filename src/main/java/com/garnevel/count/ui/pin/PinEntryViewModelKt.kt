@file:JvmName("PinEntryViewModelKt")

package com.garnevel.count.ui.pin

import com.garnevel.core.designsystem.components.PinAttemptLimiter
import com.garnevel.count.R
import com.garnevel.count.domain.PIN_LENGTH
import com.garnevel.count.domain.PinResolution

/**
 * Append a digit, capped at the 6-digit entry length. Clears any prior message so the
 * first fresh keypress drops a stale "wrong PIN".
 */
fun PinEntryUiState.withDigit(digit: String): PinEntryUiState {
    // Keeps the PIN at 6 digits or fewer even if a caller skips its own length check.
    if (pin.length >= PIN_LENGTH) return this
    // Typing also withdraws "Continue unattributed", so continueUnattributed becomes a no-op.
    return copy(pin = pin + digit, error = false, chrome = null, triesLeft = null, offerUnattributed = false)
}

/** Delete the last digit. Never drops below empty. Clears a stale message. */
fun PinEntryUiState.withDelete(): PinEntryUiState =
    copy(pin = pin.dropLast(1), error = false, chrome = null, triesLeft = null, offerUnattributed = false)

/** Wipe the whole PIN. Clears a stale message. */
fun PinEntryUiState.withClear(): PinEntryUiState =
    copy(pin = "", error = false, chrome = null, triesLeft = null, offerUnattributed = false)

/**
 * Fold the roster [PinResolution] into the display state and record the attempt
 * against [limiter]:
 *  - [PinResolution.Proven] records a success and signs in with the employee's name and id.
 *  - [PinResolution.Refused] records a failure and shows the tries left, or the
 *    locked-out message once the limiter is locked out.
 *  - [PinResolution.LockedOut] shows the locked-out message; nothing is counted.
 *  - [PinResolution.Unreachable] shows the "couldn't verify" message and offers
 *    "Continue unattributed"; nothing is counted.
 * The limiter's lockout state after recording is carried into the result.
 */
fun resolutionOutcome(resolution: PinResolution, limiter: PinAttemptLimiter): PinEntryUiState {
    // Update the device-local attempt counter first, then snapshot the lockout.
    when (resolution) {
        is PinResolution.Proven -> limiter.recordSuccess()
        // A refusal is the only outcome that uses up a local try.
        PinResolution.Refused -> limiter.recordFailure()
        // A server lockout or an unreachable roster leaves the local counter unchanged, so an
        // outage never uses up tries.
        PinResolution.LockedOut, PinResolution.Unreachable -> Unit // no count
    }
    // This must be read after recording, so a failure that reaches the limit shows the locked
    // message right away.
    val locked = limiter.lockedOut
    return when (resolution) {
        is PinResolution.Proven -> PinEntryUiState(
            resolutionName = resolution.name, resolutionEmployeeId = resolution.employeeId,
            signedIn = true,
            lockedOut = locked,
        )
        // When locked, the tries-left count is dropped in favour of the locked message.
        PinResolution.Refused -> PinEntryUiState(
            error = true,
            chrome = if (locked) R.string.pin_locked else R.string.pin_tries_left,
            triesLeft = if (locked) null else limiter.triesLeft,
            lockedOut = locked,
        )
        PinResolution.LockedOut -> PinEntryUiState(
            error = true,
            chrome = R.string.pin_locked,
            lockedOut = locked,
        )
        // This is the only outcome that offers signing in without an employee.
        PinResolution.Unreachable -> PinEntryUiState(
            error = true,
            chrome = R.string.pin_unreachable,
            offerUnattributed = true,
            lockedOut = locked,
        )
    }
}
