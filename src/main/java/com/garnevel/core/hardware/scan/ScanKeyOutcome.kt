package com.garnevel.core.hardware.scan

/** What the key handler should do with one key event, as decided by [ScanKeyCapture]. */
sealed interface ScanKeyOutcome {
    /** Let the event reach the focused view as usual. */
    data object PassThrough : ScanKeyOutcome

    /** Swallow the event; nothing is delivered. */
    data object Consume : ScanKeyOutcome

    /** Swallow the event and hand the scanned [code] to the scan sink. */
    data class Deliver(val code: String) : ScanKeyOutcome
}
