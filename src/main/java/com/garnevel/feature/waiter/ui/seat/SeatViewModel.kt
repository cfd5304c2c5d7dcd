package com.garnevel.feature.waiter.ui.seat

import com.garnevel.core.fnbui.SeatDetail
import com.garnevel.feature.waiter.di.WaiterContainer
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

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
                waitStaffId = waiter?.employeeId,
                waitStaffName = waiter?.name?.takeIf { it.isNotBlank() },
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
            val result = seatTable(
                container = container,
                table = table,
                partySize = detail.effectivePatrons,
                detail = detail,
            )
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
