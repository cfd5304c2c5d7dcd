/*
 * Takes a batch of outbox entries for kitchen dockets, loads each distinct docket they point to,
 * and sends the dockets in one encoded sync envelope stamped with this device's id. If the batch
 * is accepted, the store acknowledges both the dockets and their queue entries. If a read fails or
 * the batch is rejected, an attempt is recorded against every entry in the batch. drainAll repeats
 * drainOnce until a cycle is idle, rejected or moves nothing.
 */
package com.garnevel.core.sync

import com.garnevel.core.data.KitchenOrderStore
import com.garnevel.core.data.MessageOutbox
import com.garnevel.core.data.OutboxEntry
import com.garnevel.core.model.KitchenOrder
import com.garnevel.core.wire.encodeTerminalSyncBatch
import java.util.UUID

/**
 * Drains queued kitchen dockets through the terminal sync envelope. A successful
 * HTTP acceptance is the delivery receipt, so this coordinator acknowledges the
 * dockets and prunes their queue entries after the batch is accepted.
 */
class KitchenOrderDrainCoordinator(
    private val outbox: MessageOutbox,
    private val orders: KitchenOrderStore,
    private val transport: DrainTransport,
    private val deviceId: UUID,
) {
    suspend fun drainOnce(batchSize: Long = DEFAULT_BATCH_SIZE): DrainCycleResult {
        val batch = outbox.takeBatchFor(listOf(ENTITY), batchSize)
        if (batch.isEmpty()) return DrainCycleResult.Idle

        // Read every queued docket; if any cannot be read, record the attempt
        // against the whole batch and rethrow.
        val snapshot = runCatching {
            // Several queue entries for one docket collapse through distinct, so three entries
            // naming two ids give a two-docket snapshot. An entityId that is not a UUID throws
            // inside runCatching and is handled like an unreadable docket.
            batch.map { entry ->
                UUID.fromString(entry.entityId)
            }.distinct().map { id ->
                requireNotNull(orders.getByIdOrThrow(id)) {
                    "Queued kitchen docket $id is unavailable"
                }.also { order ->
                    require(order.kitchenOrderId == id) {
                        "Kitchen docket identity does not match its queue entry"
                    }
                }
            }
        }.getOrElse { readFailure ->
            outbox.recordAttempt(
                batch.map { it.id },
                readFailure.message ?: "Kitchen docket cannot be read",
            )
            // Rethrowing after recording the attempt means drainAll also stops with this
            // exception.
            throw readFailure
        }

        val outcome = transport.drain(encodeTerminalSyncBatch(deviceId, kitchenOrders = snapshot))
        // On rejection the entries stay queued, with the HTTP status recorded as the attempt
        // reason.
        if (!outcome.accepted) {
            outbox.recordAttempt(batch.map { it.id }, "HTTP ${outcome.httpStatus}")
            return DrainCycleResult.Rejected(outcome.httpStatus)
        }
        // Acknowledging only after acceptance keeps unsent dockets queued; both docket ids and
        // entry ids are passed.
        orders.acknowledge(snapshot.map { it.kitchenOrderId }, batch.map { it.id })
        // The drained count is the number of distinct dockets, not queue entries.
        return DrainCycleResult.Progressed(snapshot.size, 0)
    }

    suspend fun drainAll(batchSize: Long = DEFAULT_BATCH_SIZE): Int {
        var drained = 0
        while (true) {
            when (val cycle = drainOnce(batchSize)) {
                DrainCycleResult.Idle, is DrainCycleResult.Rejected -> return drained
                is DrainCycleResult.Progressed -> {
                    // A cycle reporting no movement ends the loop so it cannot spin on the same
                    // batch.
                    if (cycle.drained == 0 && cycle.pruned == 0) return drained
                    drained += cycle.drained
                }
            }
        }
    }

    private companion object {
        const val ENTITY = "KitchenOrder"
        const val DEFAULT_BATCH_SIZE = 100L
    }
}
