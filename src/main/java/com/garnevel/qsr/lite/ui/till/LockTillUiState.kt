package com.garnevel.qsr.lite.ui.till

/**
 * Presentation state for the shift hand-off screen. [cashierName] is the till's signed-in cashier
 * (blank when there is none). [done] is set once the lock action has completed.
 */
data class LockTillUiState(
    val cashierName: String = "",
    val done: Boolean = false,
)
