package com.garnevel.feature.waiter.ui.order

import com.garnevel.core.model.DiningTable
import com.garnevel.core.model.TableSession
import com.garnevel.core.model.TableSessionStatus
import java.time.OffsetDateTime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.update

// Frees an occupied table: flips its session back to Available, clears the selected session, and tells the
// host the table is free again.
internal suspend fun OrderViewModel.cancelSeating(session: TableSession, table: DiningTable) {
    val now = OffsetDateTime.now()
    val free = session.copy(
        status = TableSessionStatus.Available, timestamp = now,
    )
    val saved = withContext(Dispatchers.IO) { updateTableSession(this@cancelSeating, session, free) }
    // A missing session client counts as a failed save, so the selected session stays and no event
    // is raised.
    if (saved == null || saved.isFailure) {
        _state.update {
            it.copy(busy = false, notice = "Could not save the order - check the connection and try again")
        }
        return
    }
    container.selectedSession = null
    // The event's outcome is not checked; the table counts as freed once the session saved.
    withContext(Dispatchers.IO) { raiseTableUpdated(this@cancelSeating, table) }
    _state.update { it.copy(busy = false, notice = "Table freed", done = true) }
}
