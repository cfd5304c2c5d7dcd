package com.garnevel.core.sync

import com.garnevel.core.data.MessageOutbox
import com.garnevel.core.data.OutboxEntry
import com.garnevel.core.data.TableSessionStore
import com.garnevel.core.wire.encodeTerminalSyncBatch
import java.util.UUID

/**
 * The "drain the queue" loop for table sessions, driven through a [DrainTransport].
 *
 * One [drainOnce] pulls at most a batch of `TableSession` outbox entries, renders their
 * sessions as a single TerminalSync batch, and — only when the transport accepts it —
 * marks those entries acknowledged and their sessions drained. Entries whose session
 * was not part of the sent batch are pruned.
 */
class TableSessionDrainCoordinator(
    private val outbox: MessageOutbox,
    private val sessions: TableSessionStore,
    private val transport: DrainTransport,
    private val deviceId: UUID,
) {
    /** Drain the whole outbox to empty — or as far as the backend allows — in one call. */
    suspend fun drainAll(
        batchSize: Long = DEFAULT_BATCH_SIZE,
        drainedAt: String,
    ): Int = drainToCompletion(batchSize, drainedAt).total

    suspend fun drainOnce(
        batchSize: Long = DEFAULT_BATCH_SIZE,
        drainedAt: String,
    ): DrainCycleResult {
        val entries = outbox.takeBatchFor(listOf(ENTITY), batchSize)
        if (entries.isEmpty()) return DrainCycleResult.Idle

        // Resolve each session-bound entry to its stored session (drop unparsable/missing ids).
        val sessionEntries = entries.filter { it.entity == ENTITY }
        // distinct() sends a session once even when several entries name it. All of those entries
        // are acknowledged together below.
        val sessionUuids = sessionEntries.mapNotNull { e ->
            runCatching { UUID.fromString(e.entityId) }.getOrNull()
        }.distinct()
        val resolved = sessionUuids.mapNotNull { id -> sessions.getById(id) }
        // This is reported as Progressed so drainToCompletion keeps going instead of stopping on
        // an unresolvable batch.
        if (resolved.isEmpty()) {
            // Nothing to deliver — prune everything so it can't stall.
            outbox.pruneUnsent(entries.map { it.id })
            return DrainCycleResult.Progressed(drained = 0, pruned = entries.size)
        }

        val envelope = encodeTerminalSyncBatch(
            deviceId = deviceId,
            tableSessions = resolved,
        )
        val outcome = transport.drain(envelope)
        // Nothing is acknowledged or pruned on rejection, so every entry stays queued for the next
        // cycle.
        if (!outcome.accepted) return DrainCycleResult.Rejected(outcome.httpStatus)

        // accepted → settle: ack the entries whose session we sent; drain the sessions.
        fun key(e: OutboxEntry) = e.entity to e.entityId.lowercase()
        // UUID.toString() is lowercase and key() lowercases entityId, so an entry whose id differs
        // only in letter case still counts as sent. Entries with unparsable ids never match and
        // fall into stale.
        val sentKeys = resolved.map { ENTITY to it.tableSessionId.toString() }.toSet()
        val (sent, stale) = entries.partition { key(it) in sentKeys }
        outbox.acknowledgeAccepted(sent.map { it.id })
        sessions.markDrained(resolved.map { it.tableSessionId }, drainedAt)
        // Entries that were not part of the sent batch are pruned.
        outbox.pruneUnsent(stale.map { it.id })
        return DrainCycleResult.Progressed(drained = resolved.size, pruned = stale.size)
    }

    /**
     * Runs up to [maxCycles] drain cycles, stopping at the first cycle that is not
     * `Progressed`. Running out of cycles is reported as `Rejected(0)`.
     */
    suspend fun drainToCompletion(
        batchSize: Long = DEFAULT_BATCH_SIZE,
        drainedAt: String,
        maxCycles: Int = MAX_DRAIN_CYCLES,
    ): DrainRun {
        var total = 0
        repeat(maxCycles) {
            val cycle = drainOnce(batchSize, drainedAt)
            // Idle and Rejected both end the run. total counts drained sessions, not outbox
            // entries.
            if (cycle !is DrainCycleResult.Progressed) return DrainRun(total, cycle)
            total += cycle.drained
        }
        // Reaching this point means every cycle progressed, which could be more backlog than
        // maxCycles times batchSize.
        return DrainRun(total, DrainCycleResult.Rejected(0))
    }

    companion object {
        const val ENTITY = "TableSession"
        const val DEFAULT_BATCH_SIZE = 50L
        const val MAX_DRAIN_CYCLES = 200
    }
}
