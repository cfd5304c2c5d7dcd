package com.garnevel.core.sync

import com.garnevel.core.data.MessageOutbox
import com.garnevel.core.data.OutboxEntry
import com.garnevel.core.data.ProductStore
import com.garnevel.core.data.StockTakeStore
import com.garnevel.core.model.SyncStatus
import com.garnevel.core.wire.encodeTerminalSyncBatch
import java.util.UUID

/**
 * Cloud-drain outbox coordinator for stock takes and the `Product` rows they touch.
 *
 * One drain cycle takes the unsent `StockTake` + `Product` outbox rows, loads the
 * referenced rows from [StockTakeStore] / [ProductStore], encodes them into a
 * terminal-sync batch and hands it to the [DrainTransport].
 * - **Accepted**: outbox rows whose entity was shipped are acknowledged, the
 *   shipped stock takes are stamped `drainedAt`, and the remaining rows are pruned.
 * - **Not accepted**: returns [DrainCycleResult.Rejected] with the HTTP status and
 *   leaves the outbox untouched.
 */
class StockTakeDrainCoordinator(
    private val outbox: MessageOutbox,
    private val stockTakes: StockTakeStore,
    private val products: ProductStore,
    private val transport: DrainTransport,
    private val deviceId: UUID,
) {
    suspend fun drainOnce(
        batchSize: Long = DEFAULT_BATCH_SIZE,
        drainedAt: String,
    ): DrainCycleResult {
        // Parseable entity ids of the given entity type; malformed ids are skipped.
        fun idsFor(
            entries: List<OutboxEntry>,
            type: String,
        ): List<UUID> =
            entries
                .filter { it.entity == type }
                .mapNotNull { runCatching { UUID.fromString(it.entityId) }.getOrNull() }

        val entries = outbox.takeBatchFor(ENTITIES, batchSize)
        if (entries.isEmpty()) return DrainCycleResult.Idle

        // The outbox carries entity ids, not payloads — the stores hold the rows.
        val stockTakes = idsFor(entries, "StockTake").mapNotNull { this.stockTakes.getById(it) }.map { it.copy(syncStatus = SyncStatus.Synced) }
        val products = idsFor(entries, "Product").mapNotNull { products.getById(it) }

        // Defensive: an entry whose row was deleted concurrently leaves nothing to
        // ship. Prune so it cannot poison the batch forever.
        if (stockTakes.isEmpty() && products.isEmpty()) {
            outbox.pruneUnsent(entries.map { it.id })
            // Reported as progress rather than Idle, so drainAll keeps going with the next batch
            // instead of stopping.
            return DrainCycleResult.Progressed(drained = 0, pruned = entries.size)
        }

        val batch = encodeTerminalSyncBatch(deviceId, products, stockTakes)

        val outcome = transport.drain(batch)
        if (!outcome.accepted) {
            // Nothing is acknowledged or pruned, so the same entries come back next cycle;
            // drainAll stops here.
            return DrainCycleResult.Rejected(httpStatus = outcome.httpStatus)
        }

        // Accepted — split into the entries that were shipped (acknowledged) and
        // the rest (pruned).
        val shipped =
            stockTakes.map { "StockTake" to it.stockTakeId.toString() }
                .toSet() +
                products.map { "Product" to it.productId.toString() }
        val accepted = ArrayList<OutboxEntry>()
        val rejected = ArrayList<OutboxEntry>()
        for (entry in entries) {
            // UUID.toString() is lowercase, so an outbox id stored in upper case would otherwise
            // miss the shipped set and be pruned although it was sent.
            val key = entry.entity to entry.entityId.lowercase()
            if (key in shipped) accepted.add(entry) else rejected.add(entry)
        }
        outbox.acknowledgeAccepted(accepted.map { it.id })
        // Only stock takes get a drainedAt stamp; shipped products are just acknowledged.
        this.stockTakes.markDrained(stockTakes.map { it.stockTakeId }, drainedAt)
        outbox.pruneUnsent(rejected.map { it.id })

        // drained counts shipped rows and rejected counts pruned entries, e.g. three entries with
        // one unparseable id ship 2 and prune 1.
        return DrainCycleResult.Progressed(stockTakes.size + products.size, rejected.size, outcome.supersededStockTakeCount)
    }

    /**
     * Back-to-back [drainOnce] cycles until a cycle does not progress (idle or
     * rejected), so a backlog larger than one batch drains in one call. Returns
     * the total number of rows drained across the cycles.
     */
    suspend fun drainAll(
        batchSize: Long = DEFAULT_BATCH_SIZE,
        drainedAt: String,
        onProgressed: (DrainCycleResult.Progressed) -> Unit = {},
    ): Int {
        var total = 0
        while (true) {
            // Ends on Idle or Rejected; each Progressed cycle acknowledges or prunes every entry
            // it took.
            when (val step = drainOnce(batchSize, drainedAt)) {
                is DrainCycleResult.Progressed -> {
                    total += step.drained
                    onProgressed(step)
                }
                else -> return total
            }
        }
    }

    companion object {
        const val DEFAULT_BATCH_SIZE = 50L
        val ENTITIES: List<String> = listOf("StockTake", "Product")
    }
}
