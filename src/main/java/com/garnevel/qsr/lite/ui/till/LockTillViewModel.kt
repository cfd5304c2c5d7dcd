package com.garnevel.qsr.lite.ui.till

import com.garnevel.qsr.lite.di.AppContainer

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Shift hand-off: surfaces the current cashier so the [LockTillScreen] shows who is leaving
 * the till, and performs "lock" by clearing the in-memory cart via the shared POS view model and
 * flipping [LockTillUiState.done].
 */
class LockTillViewModel(
    private val container: AppContainer,
) {
    private val _state = MutableStateFlow(LockTillUiState())
    val state: StateFlow<LockTillUiState> = _state.asStateFlow()

    /** Loads the current cashier on entry and resets [LockTillUiState.done]. */
    fun onAppear() {
        // Builds a fresh state rather than copying, so done returns to false; a null cashier
        // becomes blank.
        _state.update { LockTillUiState(cashierName = container.currentTill.cashier ?: "") }
    }

    /** Locks the till: clears the in-memory cart and signals done. */
    fun lock() {
        // The cart is cleared before done is set, so onLocked only runs after clearing.
        container.posViewModel.clearCart()
        _state.update { it.copy(done = true) }
    }
}
