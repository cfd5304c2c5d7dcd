package com.garnevel.core.sync

import com.garnevel.core.data.CashMovementStore
import com.garnevel.core.data.MessageOutbox
import com.garnevel.core.data.OutboxEntry
import com.garnevel.core.model.CashMovement
import com.garnevel.core.wire.encodeTerminalSyncBatch
import java.util.UUID

/**
 * Drains queued cash movements to the backend in batches of at most the
 * requested batch size (default [DEFAULT_BATCH_SIZE]).
 *
 * Cash movements ship in the batch's `movements` list. This drainer only
 * asks the outbox for `CashMovement` entries and never sends any other
 * entity.
 *
 * A rejected multi-row batch is re-sent row-by-row straight away to
 * isolate exactly which movement the server rejects, so one bad row does
 * not block the rest of the queue.
 */
class CashMovementDrainCoordinator(
    private val outbox: MessageOutbox,
    private val movements: CashMovementStore,
    private val transport: DrainTransport,
    private val deviceId: UUID
) {
    /**
     * @param batchSize Max entries taken from the outbox per drain. Defaults to
     *   [DEFAULT_BATCH_SIZE].
     * @param drainedAt Timestamp recorded with failed attempts and passed on to the
     *   row-by-row retry.
     */
    suspend fun drainOnce(
        batchSize: Long = DEFAULT_BATCH_SIZE,
        drainedAt: String
    ): DrainCycleResult {
        val batch = outbox.takeBatchFor(listOf(ENTITY), batchSize)
        // Idle is what stops drainAll once the queue is empty.
        if (batch.isEmpty()) return DrainCycleResult.Idle

        // Guards against the outbox returning other entities despite the filter asked for.
        val cashEntries = batch.filter { it.entity == ENTITY }
        // Ids that fail to parse are dropped here, and distinct() sends a movement once even when
        // several entries point at it.
        val entityIds = cashEntries.mapNotNull { runCatching { UUID.fromString(it.entityId) }.getOrNull() }.distinct()
        // Movements with no local row are skipped and their entries are handled as orphans.
        val queuedRows = entityIds.mapNotNull { movements.getById(it) }
        if (queuedRows.isEmpty()) {
            // Entries with no local row left to send — prune them.
            outbox.pruneUnsent(batch.map { it.id })
            return DrainCycleResult.Progressed(drained = 0, pruned = batch.size)
        }

        val payload = encodeTerminalSyncBatch(
            deviceId = deviceId,
            cashMovements = queuedRows
        )
        val outcome = transport.drain(payload)
        if (outcome.accepted) {
            val acceptedKeys = queuedRows.mapTo(mutableSetOf()) { ENTITY to it.cashMovementId.toString() }
            // UUID.toString() is lowercase, so lowercasing the entry id lets mixed-case ids match
            // their sent row. Entries matching no sent row, such as unparseable or missing ones,
            // land in rejected and are pruned.
            val (accepted, rejected) = batch.partition { (it.entity to it.entityId.lowercase()) in acceptedKeys }
            outbox.acknowledgeAccepted(accepted.map { it.id })
            movements.markDrained(queuedRows.map { it.cashMovementId })
            outbox.pruneUnsent(rejected.map { it.id })
            return DrainCycleResult.Progressed(drained = queuedRows.size, pruned = rejected.size)
        }

        // A transport failure (status 0) or a single-row batch can't be split
        // any further — record the attempt against every entry and bubble up.
        val transportFailure = outcome.httpStatus == 0
        // With status 0 nothing reached the server, so splitting the batch would only repeat the
        // failure per row.
        if (transportFailure || queuedRows.size == 1) {
            outbox.recordAttempt(batch.map { it.id }, outcome.describe(), drainedAt)
            return DrainCycleResult.Rejected(httpStatus = outcome.httpStatus)
        }

        // A multi-row batch was rejected. Retry each row on its own (built
        // from the exact entries claimed above) to isolate the offender.
        return drainRowByRow(batch, queuedRows, outcome, drainedAt)
    }

    /**
     * Re-send each movement in [queuedRows] as its own request so one bad row
     * doesn't block the rest of the queue. [batch] holds the outbox entries
     * claimed for these movements — every entry for a given movement is
     * acknowledged on success, or has an attempt recorded on failure, together.
     * Entries without a sent movement are pruned.
     */
    private suspend fun drainRowByRow(
        batch: List<OutboxEntry>,
        queuedRows: List<CashMovement>,
        batchOutcome: DrainOutcome,
        drainedAt: String
    ): DrainCycleResult {
        var drained = 0
        // Several entries can share one movement, so they are grouped and then acknowledged or
        // marked together.
        val entriesByMovement = batch.groupBy { it.entityId.lowercase() }
        queuedRows.forEach { row ->
            val rowKey = row.cashMovementId.toString().lowercase()
            val rowEntryIds = entriesByMovement[rowKey].orEmpty().map { it.id }
            val single = encodeTerminalSyncBatch(
                deviceId = deviceId,
                cashMovements = listOf(row)
            )
            val singleOutcome = transport.drain(single)
            if (singleOutcome.accepted) {
                outbox.acknowledgeAccepted(rowEntryIds)
                movements.markDrained(listOf(row.cashMovementId))
                drained += 1
            } else {
                outbox.recordAttempt(rowEntryIds, singleOutcome.describe(), drainedAt)
            }
        }
        // Entries whose movement was not retried (no local row) get no retry
        // either — prune them rather than leaving the batch unaccounted.
        val retriedRowEntryIds = queuedRows.mapTo(mutableSetOf()) { it.cashMovementId.toString().lowercase() }
        val orphanEntryIds = batch
            .filter { it.entityId.lowercase() !in retriedRowEntryIds }
            .map { it.id }
        outbox.pruneUnsent(orphanEntryIds, drainedAt)
        // The cycle is Progressed if even one row landed; Rejected otherwise
        // so callers can tell a partial advance from a total wedge.
        return if (drained > 0) {
            DrainCycleResult.Progressed(drained = drained, pruned = orphanEntryIds.size)
        } else {
            // No row landed, so the status reported is the original batch's, not any single
            // retry's.
            DrainCycleResult.Rejected(httpStatus = batchOutcome.httpStatus)
        }
    }

    /** Keep draining until a cycle makes no progress; returns the total drained. */
    suspend fun drainAll(
        batchSize: Long = DEFAULT_BATCH_SIZE,
        drainedAt: String
    ): Int {
        var totalDrained = 0
        while (true) {
            when (val cycle = drainOnce(batchSize, drainedAt)) {
                is DrainCycleResult.Progressed -> totalDrained += cycle.drained
                // Rejected ends the loop because the next cycle would claim the same entries and
                // fail again. Progressed with zero drained still loops, because its entries were
                // pruned.
                DrainCycleResult.Idle,
                is DrainCycleResult.Rejected -> return totalDrained
            }
        }
    }

    companion object {
        const val ENTITY = "CashMovement"
        const val DEFAULT_BATCH_SIZE = 50L
    }
}
