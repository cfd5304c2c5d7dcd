/*
 * Suspends until the cashier-PIN state flow emits a state with a non-empty greeting, then returns
 * that state.
 */
package com.garnevel.mixedrice.lite.ui

import com.garnevel.mixedrice.lite.di.AppContainer
import com.garnevel.mixedrice.lite.ui.cashier.CashierPinUiState

import kotlinx.coroutines.flow.first

suspend fun waitForGreeting(container: AppContainer): CashierPinUiState {
    return container.cashierPinViewModel.state.first { hasGreeting(it) }
}
