/*
 * Lists the three phases a cashier roster can be in.
 */
package com.garnevel.core.posui.cashier

enum class CashierRosterPhase {
    Ready,
    Syncing,
    Unavailable
}
