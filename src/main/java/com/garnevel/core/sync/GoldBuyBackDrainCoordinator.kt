package com.garnevel.core.sync

import com.garnevel.core.data.GoldBuyBackStore
import com.garnevel.core.data.MessageOutbox
import com.garnevel.core.model.GoldBuyBack
import com.garnevel.core.wire.encodeTerminalSyncBatch
import java.time.OffsetDateTime
import java.util.UUID

/**
 * Offline-first **gold buy-back** drain.
 *
 * Drains the queued `GoldBuyBack` [MessageOutbox] entries — and ONLY those —
 * into a terminal sync wire batch ([encodeTerminalSyncBatch]'s buy-back
 * records) and hands it to the [DrainTransport]. The outcome contract is
 * [DrainCycleResult]:
 *
 * - **Accepted** → the queued `GoldBuyBack` entries are acknowledged and the
 *   local [GoldBuyBack] rows are marked drained, so the next cycle finds
 *   nothing more.
 * - **Rejected** → every targeted buy-back is marked `failed` and its outbox
 *   entries stay, so a later cycle retries them.
 */
class GoldBuyBackDrainCoordinator(
    private val outbox: MessageOutbox,
    private val buyBacks: GoldBuyBackStore,
    private val transport: DrainTransport,
    private val deviceId: UUID,
) {
    suspend fun drainOnce(
        batchSize: Long = DEFAULT_BATCH_SIZE,
        drainedAt: String,
    ): DrainCycleResult {
        // Pick ONLY this coordinator's entity.
        val batch = outbox.takeBatchFor(listOf(ENTITY), batchSize)
        if (batch.isEmpty()) return DrainCycleResult.Idle

        // Map the buy-back entity ids onto local rows. Unparsable ids and
        // missing rows are skipped; their queued entries are pruned below.
        val targets = batch
            .filter { it.entity == ENTITY }
            .mapNotNull { entry -> runCatching { UUID.fromString(entry.entityId) }.getOrNull() }
            .distinct()
            .mapNotNull { id -> buyBacks.getById(id) }
        if (targets.isEmpty()) {
            // No entry maps to a row, so the whole batch is pruned. Returning Progressed keeps
            // drainAll looping past it.
            outbox.pruneUnsent(batch.map { it.id })
            return DrainCycleResult.Progressed(0, batch.size)
        }

        // Translate into the buy-back wire records and POST.
        val wireJson = encodeTerminalSyncBatch(
            deviceId = deviceId,
            goldBuyBacks = targets,
        )
        val outcome = transport.drain(wireJson)

        if (!outcome.accepted) {
            // The outbox is left untouched here, so the same entries come back next cycle.
            buyBacks.markFailed(targets.map { it.goldBuyBackId }, "HTTP ${outcome.httpStatus}")
            return DrainCycleResult.Rejected(outcome.httpStatus)
        }

        // Accepted: drop the queued buy-back entries, stamp the local rows.
        val targetKeys = targets.mapTo(mutableSetOf()) { ENTITY to it.goldBuyBackId.toString() }
        // entityId is lowercased because UUID.toString() is lowercase, so uppercase queued ids
        // still match. Duplicate entries for one buy-back all land in shipped and are acknowledged
        // together.
        val (shipped, keepHead) = batch.partition { (it.entity to it.entityId.lowercase()) in targetKeys }
        outbox.acknowledgeAccepted(shipped.map { it.id })
        // An unparsable drainedAt falls back to the current time, so rows are still stamped.
        val stamp = runCatching { OffsetDateTime.parse(drainedAt) }.getOrDefault(OffsetDateTime.now())
        buyBacks.markDrained(targets.map { it.goldBuyBackId }, stamp)
        // Prune any queued entry we could not map to a live row so a dangling
        // id can never stall the queue.
        outbox.pruneUnsent(keepHead.map { it.id })
        // The second count is the number of pruned entries, not failures.
        return DrainCycleResult.Progressed(targets.size, keepHead.size)
    }

    /**
     * Drains queued buy-back batches until the queue hands back nothing or
     * the backend rejects one. Returns the total number of buy-backs accepted
     * this run.
     */
    suspend fun drainAll(batchSize: Long = DEFAULT_BATCH_SIZE, drainedAt: String): Int {
        var accepted = 0
        while (true) {
            val result = drainOnce(batchSize, drainedAt)
            // Idle or Rejected ends the run; a rejected batch is not retried within the same call.
            if (result !is DrainCycleResult.Progressed) break
            accepted += result.drained
        }
        return accepted
    }

    companion object {
        const val ENTITY: String = "GoldBuyBack"
        const val DEFAULT_BATCH_SIZE: Long = 50L
    }
}
