/*
 * Uploads queued stall-day changes from the outbox to a server. Each cycle takes a batch of outbox
 * entries, loads the stall days they reference, encodes them with the device id and sends the
 * bytes through the transport. On acceptance, entries matching uploaded rows are acknowledged and
 * those rows stamped drained, while unmatched entries are pruned. drainAll repeats cycles until
 * one is idle or rejected.
 */
package com.garnevel.core.sync

import com.garnevel.core.data.MessageOutbox
import com.garnevel.core.data.StallDayStore
import com.garnevel.core.wire.encodeTerminalSyncBatch
import java.util.LinkedHashSet
import java.util.UUID

public class StallDrainCoordinator internal constructor(
    private val outbox: MessageOutbox,
    private val stallDays: StallDayStore,
    private val transport: DrainTransport,
    private val deviceId: UUID,
) {
    public companion object {
        public const val DEFAULT_BATCH_SIZE: Long = 50L

        public val ENTITIES: List<String> = listOf("StallDay")
    }

    /**
     * One attempt: take a batch, upload it, acknowledge it.
     * [drainedAt] stamps the drained stall days.
     */
    public suspend fun drainOnce(
        batchSize: Long = DEFAULT_BATCH_SIZE,
        drainedAt: String,
    ): DrainCycleResult {
        val batch = outbox.takeBatchFor(ENTITIES, batchSize)
        if (batch.isEmpty()) return DrainCycleResult.Idle

        val stallDayEntries = batch.filter { it.entity == "StallDay" }
        // Entity ids that fail to parse as UUIDs are dropped here, so their entries end up pruned
        // either way.
        val ids = stallDayEntries.mapNotNull { runCatching { UUID.fromString(it.entityId) }.getOrNull() }
        val stalls = ids.mapNotNull { stallDays.getById(it) }

        // Entries whose rows have since vanished — nothing to upload; drop them.
        if (stalls.isEmpty()) {
            outbox.pruneUnsent(batch.map { it.id })
            return DrainCycleResult.Progressed(0, batch.size)
        }

        val bytes = encodeTerminalSyncBatch(deviceId = deviceId, stallDays = stalls)
        val outcome = transport.drain(bytes)

        // On rejection nothing is acknowledged, marked or pruned, so the batch stays in the outbox
        // untouched.
        if (!outcome.accepted) return DrainCycleResult.Rejected(outcome.httpStatus)

        // UUID.toString yields lowercase, hence the lowercase entityId in the partition; an entry
        // stored with an uppercase id still counts as accepted.
        val drainedKeys = LinkedHashSet<Pair<String, String>>().apply {
            for (s in stalls) add("StallDay" to s.stallDayId.toString())
        }
        val (accepted, rejected) = batch.partition { entry ->
            (entry.entity to entry.entityId.lowercase()) in drainedKeys
        }
        outbox.acknowledgeAccepted(accepted.map { it.id })
        stallDays.markDrained(stalls.map { it.stallDayId }, drainedAt)
        outbox.pruneUnsent(rejected.map { it.id })
        return DrainCycleResult.Progressed(drained = stalls.size, pruned = rejected.size)
    }

    /** Drain until a cycle no longer progresses. Returns the total drained. */
    public suspend fun drainAll(batchSize: Long = DEFAULT_BATCH_SIZE, drainedAt: String): Int {
        var total = 0
        // A prune-only cycle is still Progressed with drained 0, so the loop continues; only Idle
        // or Rejected stops it.
        while (true) {
            val result = drainOnce(batchSize, drainedAt)
            if (result !is DrainCycleResult.Progressed) break
            total += result.drained
        }
        return total
    }
}
