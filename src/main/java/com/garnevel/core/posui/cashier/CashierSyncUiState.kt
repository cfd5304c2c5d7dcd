package com.garnevel.core.posui.cashier

/**
 * UI-only state for the cashier sync control.
 */
data class CashierSyncUiState(
    val phase: CashierSyncPhase = CashierSyncPhase.Hidden,
    /** Number of items, when known. */
    val itemCount: Int? = null,
    val holdingPin: Boolean = false,
    val failure: Throwable? = null,
) {
    /**
     * Derived from phase alone, so holdingPin and failure never make it true.
     */
    val running: Boolean get() = phase == CashierSyncPhase.Syncing
}
