package com.garnevel.count.domain

import com.garnevel.core.data.MessageOutbox
import com.garnevel.core.data.StockTakeStore
import com.garnevel.core.model.StockTake
import java.time.OffsetDateTime

/**
 * Posts a held count's rows to the queue-and-drain pipeline, or discards them.
 *
 * Posting = enqueueForDrain each held row plus release the hold.
 */
class HeldCountPoster(
    private val stockTakes: StockTakeStore,
    private val outbox: MessageOutbox,
    private val heldCounts: HeldCountStore,
    /** Called after a post, so the caller can refresh its held list. */
    private val onChanged: () -> Unit,
    private val clock: () -> OffsetDateTime = { OffsetDateTime.now() },
) {
    /** The held count's local rows (see [HeldCount.rowsFrom]). */
    fun rows(held: HeldCount): List<StockTake> = held.rowsFrom(stockTakes.recent(limit = Long.MAX_VALUE))

    /**
     * Post [held]'s recorded rows per [resolution].
     * Returns how many rows were queued.
     */
    fun post(held: HeldCount, conflicts: List<CountConflict>, resolution: ConflictResolution): Int {
        // Conflicts are matched to held rows by stockTakeId only. A conflict whose row is not
        // among the held rows changes nothing.
        val conflictIds = conflicts.map { it.mine.stockTakeId }.toSet()
        val rows = rows(held)
        val toPost = when (resolution) {
            ConflictResolution.Add -> rows
            ConflictResolution.Abandon -> {
                // Drop ONLY conflicting rows — the non-conflicting ones must still post.
                stockTakes.delete(rows.filter { it.stockTakeId in conflictIds }.map { it.stockTakeId })
                rows.filterNot { it.stockTakeId in conflictIds }
            }
            // Override: conflicting rows are flagged and saved locally; non-conflicting rows stay untouched.
            ConflictResolution.Override -> rows.map {
                if (it.stockTakeId in conflictIds) {
                    // Only the id is enqueued, so the store must already hold the flagged copy
                    // when the row is drained.
                    it.copy(replacesExistingCounts = true).also { updated -> stockTakes.upsert(updated) }
                } else {
                    it
                }
            }
        }
        // Every row queued by this post shares one timestamp.
        val now = clock()
        toPost.forEach { outbox.enqueueForDrain("StockTake", it.stockTakeId.toString(), "StockTake.Crud.Added", now) }
        // The hold is released only after every row is enqueued. An exception while enqueueing
        // leaves it held.
        heldCounts.release(held)
        onChanged()
        // Abandoned rows are not counted. For example, 5 held rows with 2 conflicts under Abandon
        // returns 3.
        return toPost.size
    }

    /** Discard = delete THIS held count's recorded rows and release the hold. */
    fun discard(held: HeldCount) {
        stockTakes.delete(rows(held).map { it.stockTakeId })
        heldCounts.release(held)
    }
}
