/*
 * Mirrors StallDay records into a local table. Upsert stores the whole record as a JSON payload
 * alongside separate columns. Every read rebuilds it through hydrate, which decodes the payload
 * and then overrides its sync fields with the column values. Reads and markDrained wrap their work
 * in runCatching, so database or decoding errors become null, an empty list or nothing at all;
 * only upsert lets errors reach the caller.
 */
package com.garnevel.core.data

import com.fasterxml.jackson.core.JsonProcessingException
import com.garnevel.core.data.db.GarneVelDatabase
import com.garnevel.core.data.db.StallDayMirrorQueries
import com.garnevel.core.model.StallDay
import com.garnevel.core.model.SyncDirection
import com.garnevel.core.model.SyncStatus
import com.garnevel.core.wire.JsonCodec
import java.time.OffsetDateTime
import java.util.UUID

/**
 * Local mirror of [StallDay] rows. Reads swallow failures and fall back to
 * null or an empty list.
 */
class StallDayStore(db: GarneVelDatabase) {

    private val q = db.stallDayMirrorQueries

    @Throws(JsonProcessingException::class)
    fun upsert(value: StallDay) {
        // The payload is encoded before the query runs, so a JsonProcessingException leaves the
        // row unchanged.
        q.upsert(
            stall_day_id    = value.stallDayId.toString(),
            payload         = JsonCodec.encodeStallDay(value),
            store_id        = value.storeId.toString(),
            date            = value.date.toString(),
            status          = value.status.name,
            first_opened_at = value.openedAt?.toString(),
            sync_status           = value.syncStatus.name,
            last_sync_direction   = value.lastSyncDirection.name,
            drained_timestamp     = value.drainedTimestamp?.toString(),
            last_sync_error       = value.lastSyncError
        )
    }

    fun getById(id: UUID): StallDay? = runCatching {
        // Null can mean there is no row, or that the lookup or decode failed.
        q.selectById(id.toString(), ::hydrate).executeAsOneOrNull()
    }.getOrNull()

    /** Looks up the day row for a given (storeId, date). */
    fun forStoreOnDate(storeId: UUID, date: String): StallDay? = runCatching {
        q.selectByStoreAndDate(storeId.toString(), date, ::hydrate).executeAsOneOrNull()
    }.getOrNull()

    /** Most recent day rows for a store. */
    fun recentForStore(storeId: UUID, limit: Long = 30): List<StallDay> = runCatching {
        // Because the whole query is wrapped, one row that fails to hydrate empties the entire
        // list, not only that row.
        q.selectRecentByStore(storeId.toString(), limit, ::hydrate).executeAsList()
    }.getOrDefault(emptyList())

    /** Rows still waiting to be pushed. */
    fun pendingPush(): List<StallDay> = runCatching {
        q.selectPendingPush(::hydrate).executeAsList()
    }.getOrDefault(emptyList())

    /**
     * An unknown sync status or direction name makes valueOf throw, and the read wrappers turn
     * that into null or an empty list.
     */
    private fun hydrate(
        payload: String,
        syncStatus: String,
        lastSyncDirection: String,
        drainedTimestamp: String?,
        lastSyncError: String?
    ): StallDay = JsonCodec.decodeStallDay(payload).copy(
        syncStatus = SyncStatus.valueOf(syncStatus),
        lastSyncDirection = SyncDirection.valueOf(lastSyncDirection),
        drainedTimestamp = drainedTimestamp?.let { OffsetDateTime.parse(it) },
        lastSyncError = lastSyncError
    )

    /** Stamps the given rows as drained; failures are ignored. */
    fun markDrained(ids: List<UUID>, drainedTimestamp: String) {
        // Skips the database call entirely when there is nothing to stamp.
        if (ids.isEmpty()) return
        runCatching { q.markDrained(drainedTimestamp, ids.map { it.toString() }) }
    }
}
