package com.garnevel.mixedrice.lite.ui.till

import com.garnevel.mixedrice.lite.di.AppContainer
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Locks the till. Clears the cart and sets [LockTillUiState.done] so the
 * screen can report that the till was locked.
 */
class LockTillViewModel(private val container: AppContainer) {

    private val _state = MutableStateFlow(LockTillUiState())
    val state: StateFlow<LockTillUiState> = _state.asStateFlow()

    fun onAppear() {
        // Replaces the whole state, so calling onAppear again also resets done to false.
        _state.update { LockTillUiState(cashierName = container.currentTill.cashier ?: "") }
    }

    fun lock() {
        // The cart is cleared before done is set, because setting done triggers onLocked.
        container.posViewModel.clearCart()
        _state.update { it.copy(done = true) }
    }
}
