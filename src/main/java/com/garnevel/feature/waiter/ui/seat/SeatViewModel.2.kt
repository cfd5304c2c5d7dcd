package com.garnevel.feature.waiter.ui.seat

import com.garnevel.core.fnbui.SeatDetail
import com.garnevel.core.fnbui.isTakeawayTable
import com.garnevel.core.model.DiningTable
import com.garnevel.core.model.TableSession
import com.garnevel.core.model.TableSessionStatus
import com.garnevel.feature.waiter.di.WaiterContainer
import com.garnevel.feature.waiter.domain.Uuid7
import com.garnevel.feature.waiter.net.TableEventType

import java.time.OffsetDateTime
import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Seats [table] on the server with the picked patron count and seat details, selects the resulting
 * session and raises a best-effort `SessionSeated` table event.
 * Returns the seated [TableSession].
 */
suspend fun WaiterContainer.seatTable(
    table: DiningTable,
    patrons: Int?,
    detail: SeatDetail?,
): Result<TableSession> {
    val client = tableSessionClient() ?: return Result.failure(IllegalStateException("Device is not provisioned."))
    // Read once so the waiter id and name come from the same waiter.
    val waiter = currentWaiter
    val session = newSeatSession(
        sessionId = Uuid7.next(),
        table = table,
        patrons = patrons,
        detail = detail,
        waiterId = waiter?.employeeId,
        waiterName = waiter?.name,
        now = OffsetDateTime.now(),
    )
    val posted = withContext(Dispatchers.IO) { client.seat(session) }
    if (posted.isFailure) {
        return Result.failure(posted.exceptionOrNull() ?: IllegalStateException("Seat failed."))
    }
    // If the seat call succeeds but yields no session, the locally built one is selected and
    // returned, so callers always get a non-null session.
    val seated = posted.getOrNull() ?: session
    setSelectedSession(seated)
    // Raising the table event is best-effort; its failures are ignored.
    withContext(Dispatchers.IO) {
        runCatching {
            // With no event client, no event is raised and seating still succeeds.
            tableEventClient()?.raise(table.storeId, table.diningTableId, TableEventType.SessionSeated)
        }
    }
    return Result.success(seated)
}

/**
 * A waiter given in the seat detail overrides the current waiter. A note is kept only when it is
 * not blank and the table is not a takeaway table.
 */
fun newSeatSession(
    sessionId: UUID,
    table: DiningTable,
    patrons: Int?,
    detail: SeatDetail?,
    waiterId: UUID?,
    waiterName: String?,
    now: OffsetDateTime,
) = TableSession(
    id = sessionId,
    diningTableId = table.diningTableId,
    status = TableSessionStatus.Seated,
    reservationId = detail?.reservationId,
    waiterId = detail?.waiterId ?: waiterId,
    waiterName = detail?.waiterName ?: waiterName,
    guestCount = patrons,
    startedAt = now,
    note = detail?.note?.takeIf { it.isNotBlank() }?.takeUnless { table.isTakeawayTable() },
    tags = detail?.tags?.toList().orEmpty(),
    equipment = detail?.equipment.orEmpty(),
    guestCounts = detail?.guestCounts.orEmpty(),
)
