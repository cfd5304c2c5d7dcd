/*
 * Panel phases; Hidden suppresses it, the others pick title and color.
 */
package com.garnevel.core.posui.cashier

enum class CashierSyncPhase {
    Hidden,
    Syncing,
    Done,
    Failed,
}
