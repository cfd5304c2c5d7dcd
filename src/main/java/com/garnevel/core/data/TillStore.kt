package com.garnevel.core.data

import com.garnevel.core.data.db.GarneVelDatabase
import com.garnevel.core.data.db.TillMirrorQueries
import com.garnevel.core.model.SalesTill
import com.garnevel.core.model.SyncDirection
import com.garnevel.core.model.SyncStatus
import com.garnevel.core.wire.JsonCodec
import java.time.OffsetDateTime
import java.util.UUID

/**
 * Local mirror of [SalesTill] headers: the till is stored as JSON alongside its sync columns.
 */
class TillStore(val db: GarneVelDatabase) {
    private val q = db.tillMirrorQueries

    /**
     * The whole till is kept as JSON. The columns that queries filter or sort on are copied out
     * beside it. On read, the sync columns written here take precedence over the JSON (see
     * hydrate).
     */
    fun upsert(t: SalesTill) {
        q.upsert(
            sales_till_id = t.salesTillId.toString(),
            json = JsonCodec.encodeSalesTill(t),
            no = t.no,
            status = t.status.name,
            cashier_id = t.cashierId.toString(),
            date = t.date.toString(),
            sync_status = t.syncStatus.name,
            last_sync_direction = t.lastSyncDirection.name,
            drained_timestamp = t.drainedTimestamp?.toString(),
            last_sync_error = t.lastSyncError,
        )
    }

    /**
     * The query must yield at most one row; executeAsOneOrNull throws if it yields more.
     */
    fun latestForCashier(cashierId: UUID): SalesTill? =
        q.selectLatestByCashier(cashierId.toString(), ::hydrate).executeAsOneOrNull()

    fun getById(id: UUID): SalesTill? = q.selectById(id.toString(), ::hydrate).executeAsOneOrNull()

    /**
     * Highest till number matching the `LIKE` pattern [likePrefix] (see TillNumberGenerator), or an empty string when
     * there is none.
     */
    fun maxNo(likePrefix: String): String = q.maxNoForPrefix(likePrefix) { it ?: "" }.executeAsOne()

    /** Till headers awaiting push. */
    fun pendingPush(): List<SalesTill> = q.selectPendingPush(::hydrate).executeAsList()

    /** Closed tills. */
    fun closedTills(): List<SalesTill> = q.selectClosed(::hydrate).executeAsList()

    /** Stamp the drain moment on the given tills. */
    fun markDrained(
        ids: List<UUID>,
        drainedTimestamp: String,
    ) {
        // An empty id list issues no statement at all.
        if (ids.isEmpty()) return
        q.markDrained(drainedTimestamp, ids.map { it.toString() })
    }

    /**
     * Sync fields come from their own columns, not the JSON, so updates to those columns alone
     * (such as markDrained) are seen. An unknown enum name or a malformed timestamp throws.
     */
    internal fun hydrate(
        json: String,
        syncStatus: String,
        lastSyncDirection: String,
        drainedTimestamp: String?,
        lastSyncError: String?,
    ): SalesTill =
        JsonCodec.decodeSalesTill(json).copy(
            syncStatus = SyncStatus.valueOf(syncStatus),
            lastSyncDirection = SyncDirection.valueOf(lastSyncDirection),
            drainedTimestamp = drainedTimestamp?.let(OffsetDateTime::parse),
            lastSyncError = lastSyncError,
        )
}
