package com.garnevel.retail.lite.ui

import com.garnevel.retail.lite.di.AppContainer
import com.garnevel.retail.lite.ui.cashier.CashierPinUiState
import kotlinx.coroutines.flow.first

private suspend fun awaitGreeting(container: AppContainer): CashierPinUiState {
    val vm = container.cashierPinViewModel
    // Suspends until a non-empty greeting is emitted, with no timeout of its own.
    return vm.state.first { it.greeting.isNotEmpty() }
}
