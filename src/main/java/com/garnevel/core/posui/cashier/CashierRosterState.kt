/*
 * Pairs a roster phase with a tapExplained flag.
 */
package com.garnevel.core.posui.cashier

data class CashierRosterState(
    val phase: CashierRosterPhase = CashierRosterPhase.Ready,
    val tapExplained: Boolean = false,
) {
    /**
     * Syncing and Unavailable both read false.
     */
    val ready: Boolean get() = phase == CashierRosterPhase.Ready
}
