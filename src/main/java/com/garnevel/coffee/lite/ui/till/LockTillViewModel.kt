/*
 * Tracks the lock-till screen: onAppear loads the current cashier, and lock clears the shared cart
 * and then marks the state done.
 */
package com.garnevel.coffee.lite.ui.till

import com.garnevel.coffee.lite.di.AppContainer
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Locks the till: shows the current cashier and, on lock, clears the cart.
 */
class LockTillViewModel(private val container: AppContainer) {

    private val _state = MutableStateFlow(LockTillUiState())
    val state: StateFlow<LockTillUiState> = _state.asStateFlow()

    fun onAppear() {
        // Builds a fresh state, so any earlier done flag resets; a null cashier shows as an empty
        // name.
        _state.update { LockTillUiState(cashierName = container.currentTill.cashier ?: "") }
    }

    fun lock() {
        container.posViewModel.clearCart()
        _state.update { it.copy(done = true) }
    }
}
