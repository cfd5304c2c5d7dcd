/*
 * Tracks the totals of a posted count's rows and, once nothing is sending, the store's in-progress
 * stock take. Callers set the scope with begin; refresh then runs on each drainCompleted signal
 * and on poll. Results are dropped if the scope changed meanwhile. countMore restarts the session
 * and clears the scope.
 */
package com.garnevel.count.ui.posted

import com.garnevel.core.data.StockTakeStore
import com.garnevel.core.model.StockTake
import com.garnevel.count.domain.CountMode
import com.garnevel.count.domain.CountSessionStore
import com.garnevel.count.domain.StockTakeProgress
import com.garnevel.count.domain.postedTotals
import java.time.OffsetDateTime
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PostedViewModel(
    private val scope: CoroutineScope,
    private val stockTakes: () -> StockTakeStore,
    internal val sessions: CountSessionStore,
    drainCompleted: Flow<Unit>,
    private val drain: suspend () -> Unit,
    private val fetchProgress: suspend (storeId: UUID?) -> StockTakeProgress?,
    private val clock: () -> OffsetDateTime = { OffsetDateTime.now() },
) {
    private val _state = MutableStateFlow(PostedUiState())

    val state: StateFlow<PostedUiState> = _state.asStateFlow()

    val hasScope: Boolean get() = _state.value.scope != null

    init {
        // This collection lives as long as scope, and each signal re-reads the rows for whatever
        // scope is current.
        scope.launch { drainCompleted.collect { refresh() } }
    }

    fun begin(posted: PostedScope?) {
        _state.value = PostedUiState(scope = posted)
    }

    fun clear() = begin(null)

    suspend fun poll() {
        refresh()
        // drain is called only while refresh still shows rows sending.
        if (!_state.value.totals.sending) return
        drain()
    }

    internal suspend fun refresh() {
        val posted = _state.value.scope ?: return
        val rows = withContext(Dispatchers.IO) { readRows(posted) }
        _state.update {
            // The scope may change during the IO read, so stale rows must not overwrite a newer
            // scope's totals.
            if (it.scope != posted) it else it.copy(totals = postedTotals(rows))
        }
        val totals = _state.value.totals
        // The stock take is fetched only with a join, after sending ends and while none is loaded;
        // a failed fetch stays null, so later refreshes retry it.
        if (
            posted.session.join != null &&
            !totals.sending &&
            _state.value.stockTake == null
        ) {
            loadStockTake(posted)
        }
    }

    private fun readRows(posted: PostedScope): List<StockTake> {
        val store = stockTakes()
        // Ids the store cannot find are skipped, so the totals cover only the rows it returns.
        return posted.rowIds.mapNotNull(store::getById)
    }

    /**
     * A failed fetch simply leaves the stock take out.
     */
    private suspend fun loadStockTake(posted: PostedScope) {
        val progress = try {
            fetchProgress(posted.storeId)
        } catch (e: CancellationException) {
            // Rethrown so that cancellation still stops the caller instead of becoming a null
            // result.
            throw e
        } catch (e: Exception) {
            null
        }
        _state.update {
            if (it.scope != posted) it else it.copy(stockTake = progress?.inProgress)
        }
    }

    /**
     * Opens a new count from the posted session.
     *
     * The session is restarted at the clock's time; once the closing date
     * has passed, the continued count is marked as late.
     */
    fun countMore(onStarted: () -> Unit) {
        val posted = _state.value.scope ?: return
        val now = clock()
        val session = posted.session.copy(
            countedAt = now,
            mode = if (posted.session.closingDate.isBefore(now.toLocalDate())) {
                CountMode.Late
            } else {
                CountMode.Now
            },
        )
        scope.launch {
            withContext(Dispatchers.IO) { sessions.start(session) }
            // The scope is cleared before onStarted runs, so hasScope is already false there.
            clear()
            onStarted()
        }
    }
}
