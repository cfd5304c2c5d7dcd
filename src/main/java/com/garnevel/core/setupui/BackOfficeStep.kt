package com.garnevel.core.setupui

/**
 * One-shot UI states for the back-office flow. [AskPin] is the "show the pin pad" state.
 */
sealed interface BackOfficeStep {
    /** Precheck says a PIN can be used — show the pin pad. */
    data object AskPin : BackOfficeStep

    /**
     * The link is ready — open [url] in the browser. [fallbackNotice] is set when
     * the check or the mint failed, so the operator knows the link-out is unverified.
     */
    class Open(val url: String, val fallbackNotice: Boolean) : BackOfficeStep {
        // The URL is left out of the string form.
        override fun toString(): String = "Open(fallbackNotice=$fallbackNotice)"
    }

    /** A submit attempt failed; [clearPin] tells whether the entered PIN is cleared. */
    data class PinError(val error: BackOfficePinError, val clearPin: Boolean) : BackOfficeStep
}
