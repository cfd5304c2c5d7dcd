package com.garnevel.count.ui.session

import com.garnevel.count.domain.CountJoin
import com.garnevel.count.domain.CountMode
import com.garnevel.count.domain.CountSession
import com.garnevel.count.domain.HeldCount
import com.garnevel.count.domain.StockTakeInProgress
import java.time.LocalDate
import java.time.OffsetDateTime
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Drives the count-session setup form: mode, dates, location and note, and starting or
 * resuming a count.
 */
class SessionSetupViewModel(
    private val container: SessionSetupContainer,
    private val clock: () -> OffsetDateTime = { OffsetDateTime.now() },
) {

    private val _state = MutableStateFlow(SessionSetupUiState())
    val state: StateFlow<SessionSetupUiState> = _state.asStateFlow()

    /**
     * Fetches the merchant's saved locations for the picker when the device is provisioned.
     */
    fun onAppear() {
        container.scope.launch {
            _state.update { it.copy(busy = true, status = "Loading...") }
            if (container.provisioningStore.credentials() != null) {
                // A failed fetch is swallowed and keeps the previous locations; a null client
                // gives an empty list.
                runCatching { withContext(Dispatchers.IO) { container.locationClient()?.list().orEmpty() } }
                    .onSuccess { locations -> _state.update { it.copy(locations = locations) } }
            }
            // Loading is cleared whether or not the device is provisioned or the fetch failed.
            _state.update { it.copy(busy = false, status = "") }
        }
    }

    /**
     * Initialise state for a freshly-launched setup flow.
     */
    fun begin(employeeName: String, employeeId: UUID?) {
        val now = clock()
        _state.value = SessionSetupUiState(
            closingDate = mostRecentMonthEnd(now.toLocalDate()),
            countedAt = now,
            employeeName = employeeName,
            employeeId = employeeId,
        )
    }

    /**
     * Picks *when* the count is about and sets the matching closing date.
     */
    fun chooseMode(mode: CountMode) = chooseMode(mode, joining = null)

    /** Re-opens a stock-take in progress to join it. */
    fun continueStockTake(progress: StockTakeInProgress) = chooseMode(CountMode.Now, joining = progress)

    private fun chooseMode(mode: CountMode, joining: StockTakeInProgress?) {
        val now = clock()
        val dates = when (mode) {
            CountMode.Now -> now.toLocalDate()
            // Early closes on the last day of the current month, e.g. day 14 of a 30-day month
            // gives day 30.
            CountMode.Early -> now.toLocalDate().withDayOfMonth(now.toLocalDate().lengthOfMonth())
            CountMode.Late -> mostRecentMonthEnd(now.toLocalDate())
        }
        _state.update {
            it.copy(
                closingDate = dates,
                countedAt = now,
                status = "",
                mode = mode,
                storeClosed = false,
                joining = joining,
            )
        }
    }

    fun onStoreClosedChange(value: Boolean) { _state.update { it.copy(storeClosed = value) } }

    /** Keeps the closing date on the side of the counted day that the mode allows. */
    fun onClosingDateChange(value: LocalDate) {
        _state.update { state ->
            val today = state.countedAt.toLocalDate()
            val closing = when (state.mode) {
                CountMode.Now -> today
                // Early keeps the closing date on or after the counted day; Late keeps it on or
                // before; an out-of-range pick falls back to the counted day itself.
                CountMode.Early -> if (value >= today) value else today
                CountMode.Late -> if (value <= today) value else today
            }
            state.copy(closingDate = closing)
        }
    }

    /**
     * Moves the counted moment to the given date, never beyond now, and keeps the closing
     * date on the side of it that the mode allows.
     */
    fun onCountedAtDateChange(value: LocalDate) {
        when (_state.value.mode) {
            CountMode.Now -> Unit
            CountMode.Early -> _state.update { state ->
                var countedAt = state.countedAt.with(value.coerceAtMost(clock().toLocalDate()))
                // The date change keeps the old time of day, so picking today with a time later
                // than now would land in the future; such a moment is pulled back to now.
                if (countedAt.isAfter(clock())) countedAt = clock()
                state.copy(
                    closingDate = maxOf(state.closingDate!!, countedAt.toLocalDate()) as LocalDate,
                    countedAt = countedAt,
                )
            }
            CountMode.Late -> onLateCountedAtDateChange(value)
        }
    }

    private fun onLateCountedAtDateChange(date: LocalDate) {
        _state.update { state ->
            var countedAt = state.countedAt.with(if (date > clock().toLocalDate()) clock().toLocalDate() else date)
            if (countedAt.isAfter(clock())) countedAt = clock()
            state.copy(
                closingDate = minOf(state.closingDate!!, countedAt.toLocalDate()) as LocalDate,
                countedAt = countedAt,
            )
        }
    }

    fun onCountedAtTimeChange(hour: Int, minute: Int) {
        _state.update { state ->
            if (state.mode == CountMode.Now) return@update state
            // Seconds and nanos are zeroed; a result later than now is clamped to now.
            var countedAt = state.countedAt.withHour(hour).withMinute(minute).withSecond(0).withNano(0)
            if (countedAt.isAfter(clock())) countedAt = clock()
            state.copy(countedAt = countedAt)
        }
    }

    fun onLocationChange(value: String) { _state.update { it.copy(location = value) } }

    fun onNoteChange(value: String) { _state.update { it.copy(note = value) } }

    /** Reopens a held count in early mode and starts it straight away. */
    fun resume(held: HeldCount, onStarted: () -> Unit) {
        // This must be set before calling start, which reads the current state.
        _state.value = _state.value.copy(
            closingDate = held.closingDate,
            countedAt = clock(),
            location = held.location.orEmpty(),
            note = held.note.orEmpty(),
            status = "",
            mode = CountMode.Early,
            joining = null,
        )
        start(onStarted)
    }

    /** Closes the setup screen into the live count when the form is complete. */
    fun start(onStarted: () -> Unit) {
        val state = _state.value
        // An incomplete form returns without calling onStarted.
        if (!state.canStart) return
        // A count taken now is dated by the clock; otherwise by the chosen dates.
        val countedAt = if (state.mode == CountMode.Now) clock() else state.countedAt
        val closingDate = if (state.mode == CountMode.Now) countedAt.toLocalDate() else state.closingDate!!
        val session = CountSession(
            closingDate = closingDate,
            countedAt = countedAt,
            location = sanitizeSessionInput(state.location.trim()).takeIf { it.isNotBlank() },
            employeeName = sanitizeSessionInput(state.employeeName.trim()),
            employeeId = state.employeeId,
            note = sanitizeSessionInput(state.note.trim()).takeIf { it.isNotBlank() },
            mode = state.mode,
            join = state.joining?.let { CountJoin.of(it, closingDate) },
        )
        container.scope.launch {
            withContext(Dispatchers.IO) {
                container.countSessionStore.start(session)
                // A rolled-forward session is also kept as a held count.
                if (session.isRolledForward) {
                    container.heldCountStore.hold(
                        HeldCount.from(session, container.provisioningStore.credentials()?.storeId),
                    )
                }
            }
            // This runs only after both store writes finish; if either throws, it is never
            // reached.
            onStarted()
        }
    }
}
