package com.garnevel.core.data

import com.garnevel.core.data.db.GarneVelDatabase
import com.garnevel.core.model.ShoppingVoucherDrainRefused
import java.time.OffsetDateTime

/**
 * The outbox of drain entries waiting to be sent, as [OutboxEntry] rows.
 */
class MessageOutbox(internal val db: GarneVelDatabase) {

    private val q = db.outboxQueries

    /**
     * Queues [entity]/[entityId] for the drain under [routingKey]. [id] is optional and passed to the store as is.
     */
    fun enqueueForDrain(
        entity: String,
        entityId: String,
        routingKey: String,
        at: OffsetDateTime,
        id: String? = null,
    ) {
        q.enqueueDrain(id, entity, entityId, routingKey, at.toString())
    }

    /**
     * A null entityId or routingKey becomes an empty string.
     */
    fun takeBatch(limit: Long = 50): List<OutboxEntry> =
        q.takeDrainBatch(limit) { id, entity, entityId, routingKey, lockedAt, attempts, lastError, createdAt, lastAttemptAt ->
            OutboxEntry(id, entity, entityId ?: "", routingKey ?: "", lockedAt, attempts.toInt(), lastError, createdAt, lastAttemptAt)
        }.executeAsList()

    /**
     * An empty entities collection returns nothing without querying.
     */
    fun takeBatchFor(entities: Collection<String>, limit: Long = 50): List<OutboxEntry> =
        if (entities.isEmpty()) emptyList()
        else q.takeDrainBatchForEntities(entities, limit) { id, entity, entityId, routingKey, lockedAt, attempts, lastError, createdAt, lastAttemptAt ->
            OutboxEntry(id, entity, entityId ?: "", routingKey ?: "", lockedAt, attempts.toInt(), lastError, createdAt, lastAttemptAt)
        }.executeAsList()

    /**
     * The last drain claim across the [entities] rows, or 0 when there is none.
     */
    fun lastClaimFor(entities: Collection<String>): Long =
        if (entities.isEmpty()) 0L else q.lastDrainClaimForEntities(entities) { it ?: 0L }.executeAsOne()

    /**
     * The entity ids of the customers that still have a creation entry pending.
     */
    fun pendingCustomerCreationIds(): List<String> =
        q.pendingCustomerCreationIds().executeAsList().mapNotNull { it.entityId }

    /**
     * One page of at most [limit] entries for [entities] whose ids lie between [afterId] and [throughId].
     */
    fun takePageFor(
        entities: Collection<String>,
        afterId: Long,
        throughId: Long,
        limit: Long,
    ): List<OutboxEntry> {
        // Zero or negative throws IllegalArgumentException before any query runs.
        require(limit > 0) { "Drain page size must be positive" }
        return if (entities.isEmpty()) emptyList()
        else q.takeDrainPageForEntities(entities, afterId, throughId, limit) { id, entity, entityId, routingKey, lockedAt, attempts, lastError, createdAt, lastAttemptAt ->
            OutboxEntry(id, entity, entityId ?: "", routingKey ?: "", lockedAt, attempts.toInt(), lastError, createdAt, lastAttemptAt)
        }.executeAsList()
    }

    /**
     * Records a failed attempt with [error] against [ids]; [at] is the timestamp text and defaults to now.
     */
    fun recordAttempt(ids: List<Long>, error: String?, at: String = OffsetDateTime.now().toString()) {
        if (ids.isEmpty()) return
        q.recordAttempt(error, at, ids)
    }

    /**
     * Deletes the accepted [ids] and acknowledges their voucher claims, in one transaction.
     */
    fun acknowledgeAccepted(ids: List<Long>) {
        if (ids.isEmpty()) return
        // The deletes and claim acknowledgements commit together, so claims are acknowledged only
        // if their rows were deleted.
        db.transaction {
            q.deleteProcessed(ids)
            db.shoppingVoucherJournalQueries.acknowledgeClaims(ids)
            db.shoppingVoucherJournalQueries.removeAcknowledgedCompletions()
        }
    }

    /**
     * Deletes [ids] that could not be sent, except protected voucher claims: those stay, get a failed attempt
     * recorded, and make the call throw [ShoppingVoucherDrainRefused].
     */
    fun pruneUnsent(ids: List<Long>, at: String = OffsetDateTime.now().toString()) {
        if (ids.isEmpty()) return
        // The refusal is thrown after the transaction commits, so deletions and recorded attempts
        // persist. Example: ids [1, 2, 3] with 2 protected deletes 1 and 3, records an attempt on
        // 2, then throws.
        val refused = db.transactionWithResult {
            val protected = db.shoppingVoucherJournalQueries.protectedClaims(ids).executeAsList()
            (ids - protected.toSet()).takeIf(List<Long>::isNotEmpty)?.let(q::deleteProcessed)
            // An empty protected list records nothing, because recordAttempt returns early.
            recordAttempt(
                protected,
                "Voucher drain body missing or unreadable; restore the original body and retry synchronization",
                at,
            )
            protected.isNotEmpty()
        }
        if (refused) throw ShoppingVoucherDrainRefused()
    }

    /**
     * Deletes the processed [ids]; refuses with [ShoppingVoucherDrainRefused] if any of them is a protected
     * voucher claim.
     */
    fun flush(ids: List<Long>) {
        if (ids.isEmpty()) return
        db.transaction {
            // Protected voucher claims must not be deleted here.
            if (db.shoppingVoucherJournalQueries.protectedClaimCount(ids).executeAsOne() != 0L) {
                throw ShoppingVoucherDrainRefused()
            }
            q.deleteProcessed(ids)
        }
    }

    /**
     * Drops the outbox rows for one entity instance, unless it has a protected voucher claim.
     */
    fun deleteForEntity(entity: String, entityId: String) = db.transaction {
        // Throwing inside the transaction leaves every row of this entity in place.
        if (db.shoppingVoucherJournalQueries.protectedEntityClaimCount(entity, entityId).executeAsOne() != 0L) {
            throw ShoppingVoucherDrainRefused()
        }
        q.deleteForEntity(entity, entityId)
    }

    fun pendingCount(): Long = q.pendingDrainCount().executeAsOne()

    /**
     * The local ids that still carry a pending entry of [entity].
     */
    fun pendingEntityIds(entity: String): Set<String> =
        q.pendingEntityIds(entity).executeAsList().filterNotNull().toSet()

    /**
     * The number of pending rows with at least [minAttempts] failed attempts.
     */
    fun stuckCount(minAttempts: Long = 3L): Long =
        q.stuckDrainCount(minAttempts).executeAsOne()
}
