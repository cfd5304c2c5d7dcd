package com.garnevel.coffee.lite.ui

import com.garnevel.coffee.lite.ui.cashier.CashierPinUiState

/**
 * True once the cashier-PIN greeting is populated.
 */
internal fun isGreetingSet(state: CashierPinUiState): Boolean = state.greeting.isNotEmpty()
