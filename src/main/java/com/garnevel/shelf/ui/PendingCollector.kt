/*
 * Mirrors each emitted list of pending actions into the view model's state, replacing its actions
 * field wholesale.
 */
package com.garnevel.shelf.ui

import com.garnevel.shelf.queue.PendingAction

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

private class PendingCollector(private val model: ShelfViewModel) : FlowCollector<List<PendingAction>> {
    override suspend fun emit(value: List<PendingAction>) {
        model._state.update { it.copy(actions = value) }
    }
}
