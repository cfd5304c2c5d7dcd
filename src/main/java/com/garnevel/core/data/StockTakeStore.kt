/*
 * Mirrors StockTake records locally. Upsert writes a JSON payload plus indexed columns, and reads
 * rebuild each record through hydrate, which takes the sync fields from their own columns. No call
 * here catches failures, so database and decoding errors reach the caller. Delete and markDrained
 * both skip the query for an empty id list.
 */
package com.garnevel.core.data

import com.garnevel.core.data.db.GarneVelDatabase
import com.garnevel.core.data.db.StockTakeMirrorQueries
import com.garnevel.core.model.StockTake
import com.garnevel.core.model.SyncDirection
import com.garnevel.core.model.SyncStatus
import com.garnevel.core.wire.JsonCodec
import java.time.OffsetDateTime
import java.util.UUID

/** Local mirror of [StockTake] rows. */
class StockTakeStore(db: GarneVelDatabase) {

    private val q = db.stockTakeMirrorQueries

    fun upsert(value: StockTake) {
        q.upsert(
            stock_take_id       = value.stockTakeId.toString(),
            payload             = JsonCodec.encodeStockTake(value),
            product_id          = value.productId.toString(),
            status              = value.status.name,
            occurred_at         = value.timestamp.toString(),
            sync_status         = value.syncStatus.name,
            last_sync_direction = value.lastSyncDirection.name,
            drained_timestamp   = value.drainedTimestamp?.toString(),
            last_sync_error     = value.lastSyncError
        )
    }

    /**
     * Throws rather than returning null when a row fails to decode; for example, an unknown
     * sync_status name makes SyncStatus.valueOf throw.
     */
    fun getById(id: UUID): StockTake? =
        q.selectById(id.toString(), ::hydrate).executeAsOneOrNull()

    fun recent(limit: Long = 50): List<StockTake> =
        q.selectRecent(limit, ::hydrate).executeAsList()

    /** Rows still waiting to be pushed. */
    fun pendingPush(): List<StockTake> =
        q.selectPendingPush(::hydrate).executeAsList()

    /**
     * Columns override the payload's sync fields, so a drained_timestamp set by markDrained shows
     * up on reads without re-encoding the payload.
     */
    private fun hydrate(
        payload: String,
        syncStatus: String,
        lastSyncDirection: String,
        drainedTimestamp: String?,
        lastSyncError: String?
    ): StockTake = JsonCodec.decodeStockTake(payload).copy(
        syncStatus = SyncStatus.valueOf(syncStatus),
        lastSyncDirection = SyncDirection.valueOf(lastSyncDirection),
        drainedTimestamp = drainedTimestamp?.let { OffsetDateTime.parse(it) },
        lastSyncError = lastSyncError
    )

    /** Removes the mirror rows for the given ids. */
    fun delete(ids: List<UUID>) {
        // Returning early keeps an empty id list from reaching the query.
        if (ids.isEmpty()) return
        q.deleteByIds(ids.map { it.toString() })
    }

    /** Stamps the given rows as drained. */
    fun markDrained(ids: List<UUID>, drainedTimestamp: String) {
        if (ids.isEmpty()) return
        q.markDrained(drainedTimestamp, ids.map { it.toString() })
    }
}
