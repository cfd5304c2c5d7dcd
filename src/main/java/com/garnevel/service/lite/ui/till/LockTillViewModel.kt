/*
 * Publishes read-only lock-screen state. onAppear fills the cashier name from the current till,
 * and lock only raises the done flag that the screen watches.
 */
package com.garnevel.service.lite.ui.till

import com.garnevel.service.lite.di.AppContainer

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class LockTillViewModel(private val container: AppContainer) {
    private val _state = MutableStateFlow(LockTillUiState())
    val state: StateFlow<LockTillUiState> = _state.asStateFlow()

    fun onAppear() {
        // Builds a fresh state rather than copying, so done resets to false, and a null cashier
        // shows as an empty name.
        _state.update { LockTillUiState(cashierName = container.currentTill.cashier.orEmpty()) }
    }

    fun lock() {
        _state.update { it.copy(done = true) }
    }
}
