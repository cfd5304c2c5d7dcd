package com.garnevel.count.ui.count

import com.garnevel.core.sync.RetiredReason

/**
 * The scanner's state machine.
 */
sealed interface ScanState {
    /** Waiting for a scan. */
    data object Ready : ScanState

    /** Resolving a scanned code. */
    data class LookingUp(val code: String) : ScanState

    /** The scanned code was refused. */
    data class Refused(val code: String) : ScanState

    /** The scan hit something retired, for the given reason. */
    data class Retired(val label: String, val reason: RetiredReason) : ScanState

    /** The scanned item is left out of this count. */
    data class LeftOut(val label: String) : ScanState

    /** The scanner is paused. */
    data object Paused : ScanState

    /** The lookup failed. */
    data class Failed(val code: String) : ScanState

    /** A product was saved with the given quantity. */
    data class Saved(val productName: String, val quantity: String) : ScanState
}
