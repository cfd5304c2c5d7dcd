package com.garnevel.mixedrice.lite.ui

import com.garnevel.mixedrice.lite.ui.cashier.CashierPinUiState

/** True once the cashier-PIN state carries a non-empty greeting. */
suspend fun hasGreeting(state: CashierPinUiState): Boolean {
    // Only length zero counts as absent; a whitespace-only greeting counts as present.
    return state.greeting.isNotEmpty()
}
