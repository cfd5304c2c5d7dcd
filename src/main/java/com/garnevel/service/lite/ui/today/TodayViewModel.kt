/*
 * Drives the today screen. load gathers the tenant-local date's appointments, products, employees
 * and attention count into one TodayUiState, and any failed lookup falls back to empty or zero.
 * refresh, the status moves and startSale each launch on the container scope and finish by calling
 * load, so the board is rebuilt after every change. Notices record a failed sync, a refused
 * transition or a sale that could not start, and they are cleared by select and by a successful
 * move or refresh.
 */
package com.garnevel.service.lite.ui.today

import com.garnevel.core.model.AppointmentStatus
import com.garnevel.service.lite.di.AppContainer
import com.garnevel.service.lite.domain.TodayBoard
import com.garnevel.service.lite.domain.TodayRow
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class TodayViewModel(private val container: AppContainer) {
    private val _state = MutableStateFlow(TodayUiState())
    val state: StateFlow<TodayUiState> = _state.asStateFlow()

    private val desk get() = container.serviceDesk

    fun load() {
        container.scope.launch {
            // Without a tenant zone the device zone decides which day counts as today.
            val zone = container.tenantZone() ?: ZoneId.systemDefault()
            val date = LocalDate.now(zone)
            // A failing desk call shows an empty board rather than an error.
            val appointments = runCatching { desk.today(date) }.getOrDefault(emptyList())
            val products = runCatching { withContext(Dispatchers.IO) { container.productStore.all() } }
                .getOrDefault(emptyList()).associateBy { it.productId }
            val employees = runCatching { withContext(Dispatchers.IO) { container.employeeStore.all() } }
                .getOrDefault(emptyList()).associateBy { it.employeeId }
            val attention = runCatching { desk.needsAttentionCount() }.getOrDefault(0)
            // loading turns false even when every lookup fell back to its default.
            _state.update {
                it.copy(
                    loading = false,
                    date = date,
                    rows = TodayBoard.rows(appointments, products, employees),
                    needsAttention = attention,
                )
            }
        }
    }

    fun refresh() {
        // Skips overlapping refreshes; only the launched coroutine clears the flag.
        if (_state.value.refreshing) return
        _state.update { it.copy(refreshing = true, notice = null) }
        container.scope.launch {
            container.sendQueuedNow()
            // A thrown exception or a null result leaves synced null, which shows RefreshFailed.
            val synced = runCatching { container.syncCatalogNow {} }.getOrNull()
            _state.update { it.copy(refreshing = false, notice = if (synced == null) TodayNotice.RefreshFailed else null) }
            // Reloads even after a failed sync, so sends from the queue still show.
            load()
        }
    }

    fun select(id: UUID?) = _state.update { it.copy(selectedId = id, notice = null) }

    fun checkIn(row: TodayRow) = move(row, AppointmentStatus.CheckedIn, null)

    fun noShow(row: TodayRow, reason: String) = move(row, AppointmentStatus.NoShow, reason)

    fun cancel(row: TodayRow, reason: String) = move(row, AppointmentStatus.Cancelled, reason)

    /** Checks the appointment in if it has not started, then starts a sale from it. */
    fun startSale(row: TodayRow, onReady: (Boolean) -> Unit) {
        container.scope.launch {
            // Rows that have not started are checked in first; a null transition means the move
            // was refused, so no sale begins.
            val appointment = if (row.notStarted) {
                desk.transition(row.appointment, AppointmentStatus.CheckedIn) ?: run {
                    _state.update { it.copy(notice = TodayNotice.MoveRefused) }
                    onReady(false)
                    return@launch
                }
            } else row.appointment
            val started = container.sellViewModel.startFromAppointment(appointment)
            if (!started) _state.update { it.copy(notice = TodayNotice.ServiceMissing) }
            _state.update { it.copy(selectedId = null) }
            load()
            // load only launches its own coroutine, so onReady can run before the board is
            // rebuilt.
            onReady(started)
        }
    }

    private fun move(row: TodayRow, target: AppointmentStatus, reason: String?) {
        container.scope.launch {
            // Check-ins pass a null reason; a null result means the desk refused the move.
            val moved = desk.transition(row.appointment, target, reason)
            _state.update { it.copy(selectedId = null, notice = if (moved == null) TodayNotice.MoveRefused else null) }
            load()
        }
    }
}
