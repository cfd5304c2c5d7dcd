package com.garnevel.core.data

import com.garnevel.core.data.db.KitchenOrderMirrorQueries
import com.garnevel.core.data.db.GarneVelDatabase
import com.garnevel.core.model.KitchenOrder
import com.garnevel.core.wire.JsonCodec
import java.util.UUID

/**
 * The till-side kitchen-order mirror. Each [KitchenOrder] is stored as JSON keyed by
 * its id, and enqueueing writes the row together with its outbox entry.
 */
class KitchenOrderStore(private val db: GarneVelDatabase)
{
    private val q = db.kitchenOrderMirrorQueries
    private val outbox = MessageOutbox(db)

    /** Records the docket and enqueues it in one transaction. */
    fun enqueue(order: KitchenOrder) = db.transaction { enqueueWithinTransaction(order) }

    /**
     * Transaction-free enqueue for writers that already hold a transaction.
     */
    internal fun enqueueWithinTransaction(order: KitchenOrder)
    {
        // The mirror row and its outbox entry must be written together, so callers of this method
        // must hold a transaction.
        q.upsert(
            id = order.kitchenOrderId.toString(),
            json = JsonCodec.encodeKitchenOrder(order),
            createdAt = order.sentAt.toString(),
        )
        outbox.enqueueForDrain(
            entity = ENTITY,
            entityId = order.kitchenOrderId.toString(),
            routingKey = ROUTING_KEY,
            at = order.sentAt,
            id = "Create",
        )
    }

    /**
     * This read is lenient: a corrupt row reads as null, the same as a missing one. Use
     * getByIdOrThrow to tell the two apart.
     */
    fun getById(id: UUID): KitchenOrder? =
        q.selectById(id.toString()).executeAsOneOrNull()?.let { runCatching { JsonCodec.decodeKitchenOrder(it) }.getOrNull() }

    /**
     * Strict read: a corrupt mirror row throws instead of reading as null.
     */
    fun getByIdOrThrow(id: UUID): KitchenOrder? =
        q.selectById(id.toString()).executeAsOneOrNull()?.let(JsonCodec::decodeKitchenOrder)

    /**
     * Docket rows not yet drained. Corrupt rows are skipped rather than thrown.
     */
    fun undrained(limit: Long = 200): List<KitchenOrder> =
        q.selectUndrained(limit).executeAsList()
            .mapNotNull { runCatching { JsonCodec.decodeKitchenOrder(it) }.getOrNull() }

    /** Marks the given dockets drained. */
    fun markDrained(ids: List<UUID>) = db.transaction { ids.forEach { q.markDrained(it.toString()) } }

    /**
     * Marks the dockets drained and acknowledges the accepted outbox rows in one transaction.
     */
    fun acknowledge(ids: List<UUID>, acceptedOutboxIds: List<Long>) =
        db.transaction {
            // The dockets are marked drained and their outbox rows acknowledged together. If
            // either step fails, neither takes effect.
            ids.forEach { q.markDrained(it.toString()) }
            outbox.acknowledgeAccepted(acceptedOutboxIds)
        }

    /**
     * This count comes from the query, so corrupt rows that undrained() skips are still counted.
     */
    fun pendingCount(): Long = q.countUndrained().executeAsOne()

    companion object
    {
        const val ENTITY = "KitchenOrder"
        const val ROUTING_KEY = "KitchenOrder.added"
    }
}
