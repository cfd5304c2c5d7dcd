package com.garnevel.feature.waiter.ui.order

import com.garnevel.core.model.DiningTable
import com.garnevel.core.model.TableSession
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Re-point [session] at [target] and close the move panel. Persists the moved session,
 *  selects it together with [target], then raises `TableUpdated` for [target].
 *
 *  The UI advances to [target] even when the save returns null or a failure. */
fun OrderViewModel.confirmMove(session: TableSession, target: DiningTable) {
    container.scope.launch {
        // Only the table id changes; every other session field is copied from the original.
        val moved = session.copy(diningTableId = target.diningTableId)
        withContext(Dispatchers.IO) {
            saveMovedSession(session, moved)
        }
        // Both selections are made only after the save call returns, whatever its result.
        container.selectedSession = moved
        container.selectedTable = target
        withContext(Dispatchers.IO) {
            // The event's result is discarded; the panel closes even if raising failed.
            raiseTableUpdated(target)
        }
        // Close the move panel.
        _state.update {
            // moveCompleted is set only after both IO calls have returned.
            it.copy(
                busy = false,
                showMove = false,
                done = true,
            )
        }
    }
}
