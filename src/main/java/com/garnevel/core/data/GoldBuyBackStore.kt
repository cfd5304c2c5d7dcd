/*
 * Keeps gold buy-backs in the local mirror as a JSON payload plus separate columns, and queues
 * rows awaiting push in the message outbox. Writes go through upsert or the transactional update.
 * Reads rebuild each entity from its JSON and then overlay the sync columns stored on the row.
 * Read methods swallow query failures and return null, an empty list or 0 instead.
 */
package com.garnevel.core.data

import com.garnevel.core.data.db.GoldMirrorQueries
import com.garnevel.core.data.db.GarneVelDatabase
import com.garnevel.core.model.GoldBuyBack
import com.garnevel.core.model.SyncDirection
import com.garnevel.core.model.SyncStatus
import com.garnevel.core.wire.JsonCodec
import java.time.OffsetDateTime
import java.util.UUID

/**
 * Gold buy-back store backed by the local mirror. Rows that are
 * [SyncStatus.PendingPush] are enqueued in the outbox for the drain worker.
 */
class GoldBuyBackStore(private val db: GarneVelDatabase) {
    private val q = db.goldMirrorQueries
    private val outbox = MessageOutbox(db)

    fun upsert(b: GoldBuyBack) {
        upsertRow(b)
        if (b.syncStatus == SyncStatus.PendingPush) {
            // A failed enqueue is swallowed, so the row written just above stays saved even when
            // no outbox entry is created.
            runCatching {
                outbox.enqueueForDrain(
                    ENTITY, b.goldBuyBackId.toString(), ROUTING_KEY, b.timestamp)
            }
        }
    }

    /**
     * The JSON holds the whole entity; the other columns repeat selected fields so queries can
     * filter and sort without decoding it.
     */
    private fun upsertRow(b: GoldBuyBack) = q.upsertBuyBack(
        id = b.goldBuyBackId.toString(), json = JsonCodec.encodeGoldBuyBack(b),
        no = b.no, date = b.date.toString(), salesTillId = b.salesTillId.toString(),
        status = b.status.name, totalAmount = b.totalAmount.toPlainString(),
        timestamp = b.timestamp.toString(), syncStatus = b.syncStatus.name,
        lastSyncDirection = b.lastSyncDirection.name,
        drainedTimestamp = b.drainedTimestamp?.toString(),
        lastSyncError = b.lastSyncError,
    )

    fun getById(id: UUID): GoldBuyBack? = runCatching {
        q.selectBuyBackById(id.toString(), ::hydrate).executeAsOneOrNull()
    }.getOrNull()

    fun forTill(salesTillId: UUID): List<GoldBuyBack> = runCatching {
        q.selectByTill(salesTillId.toString(), ::hydrate).executeAsList()
    }.getOrDefault(emptyList())

    fun recent(limit: Long = 50L): List<GoldBuyBack> = runCatching {
        q.selectRecent(limit, ::hydrate).executeAsList()
    }.getOrDefault(emptyList())

    fun pendingPush(): List<GoldBuyBack> = runCatching {
        q.selectPendingPush(::hydrate).executeAsList()
    }.getOrDefault(emptyList())

    /** The highest numeric suffix (after the last '-') among the buy-back numbers of
     *  [salesTillId], or 0. */
    fun maxSequenceForTill(salesTillId: UUID): Int = runCatching {
        // With no '-', the whole number string is parsed; for example "GB-3-0012" yields 12, "15"
        // yields 15, and "GB" is skipped.
        q.selectNosForTill(salesTillId.toString()).executeAsList()
            .mapNotNull { it.substringAfterLast('-').toIntOrNull() }.maxOrNull() ?: 0
    }.getOrDefault(0)

    /**
     * Atomic mirror read → mutate → enqueue. [alongside] runs inside the same
     * transaction. Returns the updated entity, or null when it is missing.
     */
    fun update(id: UUID, alongside: (GoldBuyBack) -> Unit = {}, change: (GoldBuyBack) -> GoldBuyBack): GoldBuyBack? =
        db.transactionWithResult {
            // A missing id ends the transaction with null and writes nothing.
            val row = q.selectBuyBackById(id.toString(), ::hydrate).executeAsOneOrNull()
                ?: return@transactionWithResult null
            // The status is forced to PendingPush whatever change returns, so upsert always
            // enqueues the row for the drain.
            val next = change(row).copy(syncStatus = SyncStatus.PendingPush)
            upsert(next)
            // alongside receives the saved entity inside the same transaction, so an exception it
            // throws rolls back the upsert too.
            alongside(next)
            next
        }

    fun markDrained(ids: List<UUID>, at: OffsetDateTime) {
        // An empty batch returns before any query is issued.
        if (ids.isEmpty()) return
        runCatching { q.markDrained(at.toString(), ids.map { it.toString() }) }
    }

    fun markFailed(ids: List<UUID>, error: String?) {
        if (ids.isEmpty()) return
        runCatching { q.markFailed(error, ids.map { it.toString() }) }
    }

    /**
     * The row's sync columns override the JSON copy; unknown names fall back to Synced and None,
     * and an unparsable drained timestamp becomes null.
     */
    private fun hydrate(
        payload: String, syncStatus: String, lastSyncDirection: String,
        drainedTimestamp: String?, lastSyncError: String?,
    ): GoldBuyBack = JsonCodec.decodeGoldBuyBack(payload).copy(
        syncStatus = runCatching { SyncStatus.valueOf(syncStatus) }.getOrDefault(SyncStatus.Synced),
        lastSyncDirection = runCatching { SyncDirection.valueOf(lastSyncDirection) }
            .getOrDefault(SyncDirection.None),
        drainedTimestamp = drainedTimestamp?.let { runCatching { OffsetDateTime.parse(it) }.getOrNull() },
        lastSyncError = lastSyncError,
    )

    companion object {
        // ENTITY and ROUTING_KEY label every outbox entry made by upsert.
        const val ENTITY = "GoldBuyBack"
        const val ROUTING_KEY = "GoldBuyBack.added"
    }
}
