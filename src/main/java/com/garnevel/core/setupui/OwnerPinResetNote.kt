/*
 * Enumerates the outcomes the owner PIN reset screen can report.
 */
package com.garnevel.core.setupui

/**
 * User-facing result notes for the owner PIN email reset flow.
 */
sealed interface OwnerPinResetNote {
    data object NoEmail : OwnerPinResetNote
    data object PinShort : OwnerPinResetNote
    data object PinWeak : OwnerPinResetNote
    data object CodeMissing : OwnerPinResetNote
    data object NotSent : OwnerPinResetNote
    data object Expired : OwnerPinResetNote
    data object NotAvailable : OwnerPinResetNote
    data object Failed : OwnerPinResetNote
    data class WrongCode(val triesLeft: Int?) : OwnerPinResetNote
    /**
     * tooMany is copied from a start result or set true after a finish; seconds stays null when no
     * delay was given.
     */
    data class Wait(
        val tooMany: Boolean,
        val seconds: Int?,
    ) : OwnerPinResetNote
}
