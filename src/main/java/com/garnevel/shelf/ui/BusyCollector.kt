package com.garnevel.shelf.ui

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/**
 * Copies each emitted Boolean into the state.s refreshing flag as it arrives.
 */
private class BusyCollector(private val model: ShelfViewModel) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        model._state.update { it.copy(refreshing = value) }
    }
}
