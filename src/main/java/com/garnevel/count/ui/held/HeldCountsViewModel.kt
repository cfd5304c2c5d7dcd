/*
 * Keeps the UI state for held stock counts and runs the flow that posts one held count to the
 * server. All state lives in one MutableStateFlow and is changed only through copy inside update.
 * Background work is launched on container.scope, with store and network calls on Dispatchers.IO.
 * openPost resets the posting fields and starts check, which leads to Review or CheckFailed. From
 * Review, requestPost either posts straight away or opens the conflict choice that
 * confirmResolution posts. closePost returns to Idle, and discard drops a held count and rebuilds
 * the list.
 */
package com.garnevel.count.ui.held

import com.garnevel.count.di.AppContainer
import com.garnevel.count.domain.ConflictResolution
import com.garnevel.count.domain.findConflicts
import com.garnevel.count.ui.posted.PostedScope
import java.math.BigDecimal
import java.time.OffsetDateTime
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class HeldCountsViewModel(
    private val container: AppContainer,
) {
    /**
     * Only this class writes the state; callers get the read-only view below.
     */
    private val _state = MutableStateFlow(HeldUiState())
    val state: StateFlow<HeldUiState> = _state.asStateFlow()

    /** Refresh the summaries off the main thread. */
    fun load() {
        container.scope.launch {
            // summaries reads the stores, so it runs on IO; loaded and now are set in the same
            // update as the new list.
            val next = withContext(Dispatchers.IO) { summaries() }
            _state.update { it.copy(loaded = true, held = next, now = OffsetDateTime.now()) }
        }
    }

    /** Refreshes the timestamp without re-reading the store. */
    fun tick() = _state.update { it.copy(now = OffsetDateTime.now()) }

    // -- summaries ----------------------------------------------------------

    private fun summaries(): List<HeldSummary> {
        // The pending rows are read once and shared by every held count, not read again for each
        // one.
        val pending = container.stockTakeStore.recent(Long.MAX_VALUE)
        return container.heldCountStore.all().map { held ->
            val rows = held.rowsFrom(pending)
            // Rows without countedAt are skipped here, so both first and last are null when no row
            // has a stamp.
            val stamps = rows.mapNotNull { it.countedAt }
            // products counts distinct ids, so two rows for one product count once; units treats a
            // null count as zero, so counts 3, null and 2.5 give 5.5.
            HeldSummary(
                held         = held,
                products     = rows.map { it.productId }.distinct().size,
                units        = rows.fold(BigDecimal.ZERO) { sum, row -> sum + (row.physicalCount ?: BigDecimal.ZERO) },
                firstCountedAt = stamps.minOrNull(),
                lastCountedAt = stamps.maxOrNull(),
            )
        }.sortedBy { it.held.closingDate }
    }

    // -- posting ------------------------------------------------------------

    fun openPost(summary: HeldSummary) {
        // Every posting field is cleared so nothing from an earlier post shows while the new check
        // runs.
        _state.update {
            it.copy(
                posting = summary,
                phase = PostPhase.Checking,
                lines = emptyList(),
                previewOffline = false,
                conflicts = emptyList(),
                showConflicts = false,
                resolution = null,
                postedCount = 0,
            )
        }
        // The check runs asynchronously, and its result arrives later through state.
        container.scope.launch { check(summary) }
    }

    /**
     * Re-runs the same check [openPost] runs.
     */
    fun retryCheck() {
        // Does nothing when no post is open.
        val posting = _state.value.posting ?: return
        _state.update { it.copy(phase = PostPhase.Checking) }
        container.scope.launch { check(posting) }
    }

    /**
     * Fetch what the server now holds for this location/date and find where it
     * disagrees with the counted rows.
     *
     * Any failure surfaces as [PostPhase.CheckFailed] and must not be allowed
     * to post: guessing at it would be guessing at what gets overwritten.
     */
    private suspend fun check(summary: HeldSummary) {
        val held = summary.held
        val lines = withContext(Dispatchers.IO) { container.heldCountPoster.rows(held) }
        try {
            val client = container.sharedCountsClient()
                ?: error("Device is not provisioned")
            val current = client.fetch(held.closingDate, held.storeId, held.location)
            val conflicts = findConflicts(lines, current)
            // Where the posted store actually stood instead, for the conflict
            // flag. Null when there is no preview client — degrade to flagging
            // the disagreement, never to guessing the figure. One round trip
            // for the whole post, not one per line.
            val history = withContext(Dispatchers.IO) {
                // Only rows with countedAt are sent, a missing count is sent as zero, and the
                // whole batch goes in one call.
                container.rollBackPreviewClient()?.previewBatch(
                    held.storeId,
                    held.closingDate,
                    lines.mapNotNull { row ->
                        row.countedAt?.let { Triple(row.productId, it, row.physicalCount ?: BigDecimal.ZERO) }
                    },
                )
            }
            _state.update {
                // If the post was closed or switched while the check ran, the stale result is
                // dropped and the state is left as it is.
                if (it.posting?.held != held) it else it.copy(
                    phase = PostPhase.Review,
                    lines = lines.map { row -> PostLine(row, history?.get(row.productId)) },
                    previewOffline = history == null,
                    conflicts = conflicts,
                )
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that a cancelled check is not shown as CheckFailed.
            throw e
        } catch (e: Exception) {
            // The rows stay visible without history, and since the phase never reaches Review,
            // requestPost will not post.
            _state.update {
                if (it.posting?.held != held) it else it.copy(
                    phase = PostPhase.CheckFailed,
                    lines = lines.map { row -> PostLine(row, null) },
                )
            }
        }
    }

    fun requestPost() {
        // Calls in Checking, CheckFailed, Posting or Posted are ignored.
        if (_state.value.phase != PostPhase.Review) return
        // With no conflicts the post goes ahead as Add; otherwise the choice opens with no
        // resolution preselected.
        if (_state.value.conflicts.isEmpty()) post(ConflictResolution.Add)
        else _state.update { it.copy(showConflicts = true, resolution = null) }
    }

    fun chooseResolution(value: ConflictResolution) {
        _state.update { it.copy(resolution = value) }
    }

    fun dismissConflicts() {
        _state.update { it.copy(showConflicts = false, resolution = null) }
    }

    fun confirmResolution() {
        // Nothing happens until a resolution has been chosen.
        val value = _state.value.resolution ?: return
        post(value)
    }

    private fun post(resolution: ConflictResolution) {
        // This snapshot, taken before the phase changes, supplies the conflicts passed to post.
        val current = _state.value
        val posting = current.posting ?: return
        _state.update { it.copy(phase = PostPhase.Posting, showConflicts = false) }
        container.scope.launch {
            val posted = withContext(Dispatchers.IO) {
                // The ids are read before post runs, and the posted-count view model receives
                // them.
                val ids = container.heldCountPoster.rows(posting.held).map { it.stockTakeId }
                val count = container.heldCountPoster.post(posting.held, current.conflicts, resolution)
                // Hand the posted rows to the posted-count view model.
                container.postedViewModel.begin(PostedScope(posting.held.toSession(), posting.held.storeId, ids))
                count
            }
            // The outbox is drained before the check below, so postedOnline is true only if
            // nothing is left pending afterwards.
            container.drainNow()
            val (synced, refreshed) = withContext(Dispatchers.IO) {
                (container.outbox.pendingCount() == 0L) to summaries()
            }
            _state.update {
                it.copy(
                    held = refreshed,
                    phase = PostPhase.Posted,
                    postedCount = posted,
                    postedOnline = synced,
                )
            }
        }
    }

    /**
     * held and postedCount are kept here; the next openPost resets postedCount.
     */
    fun closePost() {
        _state.update {
            it.copy(
                posting = null,
                phase = PostPhase.Idle,
                lines = emptyList(),
                conflicts = emptyList(),
                showConflicts = false,
                resolution = null,
            )
        }
    }

    // -- discarding ---------------------------------------------------------

    fun discard(summary: HeldSummary) {
        // The discard and the rebuild share one IO block, so the new list never includes the
        // discarded count.
        container.scope.launch {
            val refreshed = withContext(Dispatchers.IO) {
                container.heldCountPoster.discard(summary.held)
                summaries()
            }
            _state.update { it.copy(held = refreshed) }
        }
    }
}
