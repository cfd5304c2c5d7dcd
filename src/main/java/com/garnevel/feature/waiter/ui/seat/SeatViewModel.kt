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
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SeatViewModel(private val container: WaiterContainer) {

    private val _state = MutableStateFlow(SeatUiState())
    val state: StateFlow<SeatUiState> = _state.asStateFlow()

    /** Seed the detail sheet from the selected table: the current waiter, and the
     *  table's seating (or 2, kept within 1..99) as the default guest count. */
    fun onAppear() {
        val table = container.selectedTable
        val waiter = container.currentWaiter
        // Replaces the whole state, so submitting, error and seated from a previous sheet never
        // carry over.
        _state.value = SeatUiState(
            tableNo = table?.no ?: "",
            zone = table?.location,
            seating = table?.seating,
            detail = SeatDetail(
                patrons = (table?.seating ?: 2).coerceIn(1, 99),
                waiterId = waiter?.employeeId,
                waiterName = waiter?.name?.takeIf { it.isNotBlank() },
            ),
            // Seeded immediately; refreshed below.
            options = container.seatingOptions(),
            storeId = table?.storeId,
        )
        // Refresh the options, then re-read them even if the refresh failed.
        container.scope.launch {
            // Failures are swallowed here so the re-read below still runs and keeps the cached
            // options.
            runCatching { container.refreshSeatingOptions() }
            _state.update { it.copy(options = container.seatingOptions()) }
        }
    }

    fun onDetailChange(detail: SeatDetail) {
        // Any edit clears a stale failure message.
        _state.update { it.copy(detail = detail, error = "") }
    }

    /** UI acknowledgement that a seating succeeded -- clears the navigation latch. */
    fun onSeatedHandled() {
        _state.update { it.copy(seated = false) }
    }

    fun seatGuests() {
        // With no selected table this returns silently, setting no error.
        val table = container.selectedTable ?: return
        // Captured before launching, so edits made while the call runs don't change what gets
        // submitted.
        val detail = _state.value.detail
        // The submitting check blocks a second tap from starting another seating while one is in
        // flight; the flag is cleared only when the launched call finishes.
        if (!detail.canSeat || _state.value.submitting) return
        _state.update { it.copy(submitting = true, error = "") }
        container.scope.launch {
            val result = container.seatTable(table, detail.effectivePatrons, detail)
            _state.update {
                if (result.isSuccess) it.copy(submitting = false, seated = true)
                else it.copy(submitting = false, error = "Couldn't seat guests -- try again.")
            }
        }
    }

    /** The waiter picker's source: employees that aren't discontinued. */
    fun waiters(): List<Pair<UUID, String>> =
        container.employees.value
            .filterNot { it.isDiscontinued }
            .map { it.employeeId to it.name }
}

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
    selectedSession = seated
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
    tableSessionId = sessionId,
    diningTableId = table.diningTableId,
    status = TableSessionStatus.Seated,
    tableReservationId = detail?.reservationId,
    waiterId = detail?.waiterId ?: waiterId,
    waiterName = detail?.waiterName ?: waiterName,
    patrons = patrons,
    timestamp = now,
    seatedAt = now,
    notes = detail?.note?.takeIf { it.isNotBlank() }?.takeUnless { isTakeawayTable(table) },
    guestTags = detail?.tags?.toList().orEmpty(),
    equipment = detail?.equipment.orEmpty(),
    guestCounts = detail?.guestCounts.orEmpty(),
)
