/*
 * Holds the lock screen's state: onAppear loads the current till's cashier, and lock clears the
 * POS cart and then marks done.
 */
package com.garnevel.retail.lite.ui.till

import com.garnevel.retail.lite.di.AppContainer
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class LockTillViewModel(private val container: AppContainer) {
    private val _state = MutableStateFlow(LockTillUiState(cashierName = "", done = false))
    val state: StateFlow<LockTillUiState> = _state.asStateFlow()

    fun onAppear() {
        // Replaces the whole state, so appearing again also resets done to false; a null cashier
        // becomes an empty name.
        _state.update { LockTillUiState(cashierName = container.currentTill.cashier ?: "", done = false) }
    }

    fun lock() {
        container.posViewModel.clearCart()
        _state.update { it.copy(done = true) }
    }
}
