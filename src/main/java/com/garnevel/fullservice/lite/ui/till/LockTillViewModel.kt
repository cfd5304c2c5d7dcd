/*
 * Holds lock-screen state in a StateFlow. onAppear fills in the cashier name from the current
 * till, and lock clears the shared cart before marking the state done.
 */
package com.garnevel.fullservice.lite.ui.till

import com.garnevel.fullservice.lite.di.AppContainer

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class LockTillViewModel(
    private val container: AppContainer,
) {
    private val _state = MutableStateFlow(LockTillUiState())
    val state: StateFlow<LockTillUiState> = _state.asStateFlow()

    fun onAppear() {
        // Builds a fresh state rather than copying, so done goes back to false; a null cashier
        // becomes an empty name.
        _state.update { LockTillUiState(cashierName = container.currentTill.cashier.orEmpty()) }
    }

    fun lock() {
        container.posViewModel.clearCart()
        _state.update { it.copy(done = true) }
    }
}
