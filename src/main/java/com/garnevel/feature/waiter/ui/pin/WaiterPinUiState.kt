package com.garnevel.feature.waiter.ui.pin

/**
 * Waiter PIN login state.
 */
data class WaiterPinUiState(
    /** Digits entered so far. */
    val pinLength: Int = 0,
    /** True while a sign-in attempt is in flight; disables the keypad. */
    val checking: Boolean = false,
    /** True after a wrong PIN. */
    val error: Boolean = false,
    /** Remaining tries; null = unknown. */
    val triesLeft: Int? = null,
    /** Latched out: keypad disabled. */
    val locked: Boolean = false,
    /** Roster empty. */
    val noRoster: Boolean = false,
    /** A sign-in succeeded; keypad disabled. */
    val signedIn: Boolean = false,
    /** Verified waiter's name; empty while not signed in. */
    val waiterName: String = "",
) {
    /** Digit keys are inert while a sign-in is checking, latched out, or the device is signed in. */
    val padEnabled: Boolean get() = !checking && !locked && !signedIn
}
