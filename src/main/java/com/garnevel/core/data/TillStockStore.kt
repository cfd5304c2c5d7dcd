package com.garnevel.core.data

import com.fasterxml.jackson.core.JsonProcessingException
import com.garnevel.core.data.db.GarneVelDatabase
import com.garnevel.core.data.db.TillStockMirrorQueries
import com.garnevel.core.model.SyncDirection
import com.garnevel.core.model.SyncStatus
import com.garnevel.core.model.TillStockMovement
import com.garnevel.core.model.TillStockTransfer
import com.garnevel.core.wire.JsonCodec
import java.time.OffsetDateTime
import java.util.UUID

/**
 * The local till-stock mirror: movements and transfers are stored as their full
 * JSON record alongside the indexed columns used for lookups.
 *
 * Writes that must commit together run inside [inTransaction]; the other
 * operations fail soft (a `false`, `null`, empty list or zero) instead of throwing.
 *
 * Also exposes the `EnableTillStockControl` device flag.
 */
class TillStockStore(private val db: GarneVelDatabase) {
    private val mirrorQueries: TillStockMirrorQueries = db.tillStockMirrorQueries

    /** Runs [body] in one database transaction and returns its result. */
    fun <T> inTransaction(body: () -> T): T {
        var result: T? = null
        db.transaction { result = body() }
        // The cast is unchecked because T may itself be nullable. Exceptions from body or the
        // transaction are not caught here, unlike the fail-soft operations below.
        @Suppress("UNCHECKED_CAST")
        return result as T
    }

    // ===== Movements =====

    fun upsertMovement(m: TillStockMovement): Boolean = runCatching {
        // The full record goes in as JSON. The other arguments fill the indexed and sync-state
        // columns that reads use. Any failure, including encoding, returns false.
        mirrorQueries.upsertMovement(
            m.tillStockMovementId.toString(),
            JsonCodec.encodeTillStockMovement(m),
            m.salesTillId.toString(),
            m.deviceId.toString(),
            m.type.name,
            m.productId.toString(),
            m.timestamp.toString(),
            m.syncStatus.name,
            m.lastSyncDirection.name,
            m.drainedTimestamp?.toString(),
            m.lastSyncError,
        )
    }.isSuccess

    /** The mirrored movement for [id], or null when unknown. */
    fun movementById(id: UUID): TillStockMovement? = runCatching {
        mirrorQueries.selectMovementById(id.toString()).executeAsOneOrNull()?.let {
            // Sync state comes from the row's own columns and overrides whatever the JSON holds. A
            // row whose JSON fails to decode gives null, the same as an unknown id.
            hydrateMovement(it.json, it.syncStatus, it.lastSyncDirection, it.drainedTimestamp, it.lastSyncError)
        }
    }.getOrNull()

    /** Every mirrored movement for [tillId]. */
    fun movementsForTill(tillId: UUID): List<TillStockMovement> = runCatching {
        mirrorQueries.selectMovementsByTill(tillId.toString()).executeAsList().map {
            // A single row that fails to decode makes the whole call return an empty list, not
            // just skip that row.
            hydrateMovement(it.json, it.syncStatus, it.lastSyncDirection, it.drainedTimestamp, it.lastSyncError)
        }
    }.getOrDefault(emptyList())

    /**
     * The `TillStockMovementId` of the movement that carries a `(tillId, productId,
     * type)` count, or null when there is none.
     */
    fun movementIdForCount(tillId: UUID, productId: UUID, type: String): UUID? = runCatching {
        // executeAsOneOrNull throws when more than one row matches, so duplicate counts also come
        // back as null. A stored id that is not a valid UUID gives null as well.
        mirrorQueries.selectMovementIdByTillProductType(tillId.toString(), productId.toString(), type)
            .executeAsOneOrNull()
            ?.let { UUID.fromString(it) }
    }.getOrNull()

    /** The period counts this device has recorded, at most [limit] of them. */
    fun closingCountsForDevice(deviceId: UUID, limit: Long = CUSTODY_PAGE): List<TillStockMovement> = runCatching {
        mirrorQueries.selectClosingCountsByDevice(deviceId.toString(), limit).executeAsList().map {
            hydrateMovement(it.json, it.syncStatus, it.lastSyncDirection, it.drainedTimestamp, it.lastSyncError)
        }
    }.getOrDefault(emptyList())

    /** Stamp the drained marker on the movements [ids]. */
    fun markMovementsDrained(ids: List<UUID>, drainedAt: String) {
        // Skip the query when there is nothing to stamp. A failed stamp is swallowed, and the
        // caller is not told.
        if (ids.isEmpty()) return
        runCatching {
            mirrorQueries.markMovementDrained(drainedAt, ids.map { it.toString() })
        }
    }

    /**
     * Returns 0 on failure, which cannot be told apart from an empty mirror.
     */
    fun movementCount(): Long = runCatching { mirrorQueries.countMovements().executeAsOne() }.getOrDefault(0L)

    // ===== Transfers =====

    fun upsertTransfer(t: TillStockTransfer): Boolean = runCatching {
        mirrorQueries.upsertTransfer(
            t.tillStockTransferId.toString(),
            JsonCodec.encodeTillStockTransfer(t),
            t.fromTillId.toString(),
            t.toTillId.toString(),
            t.status.name,
            t.syncStatus.name,
            t.lastSyncDirection.name,
            t.drainedTimestamp?.toString(),
            t.lastSyncError,
        )
    }.isSuccess

    fun transferById(id: UUID): TillStockTransfer? = runCatching {
        mirrorQueries.selectTransferById(id.toString()).executeAsOneOrNull()?.let {
            hydrateTransfer(it.json, it.syncStatus, it.lastSyncDirection, it.drainedTimestamp, it.lastSyncError)
        }
    }.getOrNull()

    /** Mirrored outbound pending transfers for [tillId]. */
    fun pendingOutbound(tillId: UUID): List<TillStockTransfer> = runCatching {
        mirrorQueries.selectPendingOutbound(tillId.toString()).executeAsList().map {
            hydrateTransfer(it.json, it.syncStatus, it.lastSyncDirection, it.drainedTimestamp, it.lastSyncError)
        }
    }.getOrDefault(emptyList())

    /** Mirrored incoming pending transfers for [tillId]. */
    fun pendingIncoming(tillId: UUID): List<TillStockTransfer> = runCatching {
        mirrorQueries.selectPendingIncoming(tillId.toString()).executeAsList().map {
            hydrateTransfer(it.json, it.syncStatus, it.lastSyncDirection, it.drainedTimestamp, it.lastSyncError)
        }
    }.getOrDefault(emptyList())

    /** Stamp the drained marker on the transfers [ids]. */
    fun markTransfersDrained(ids: List<UUID>, drainedAt: String) {
        if (ids.isEmpty()) return
        runCatching {
            mirrorQueries.markTransferDrained(drainedAt, ids.map { it.toString() })
        }
    }

    fun transferCount(): Long = runCatching { mirrorQueries.countTransfers().executeAsOne() }.getOrDefault(0L)

    // ===== Device flag =====

    /** Whether till-stock control is enabled (the `EnableTillStockControl` device flag). */
    fun tillStockControlEnabled(deviceId: UUID): Boolean = runCatching {
        val raw = mirrorQueries.selectDeviceFlag(deviceId.toString(), FLAG_TILL_STOCK_CONTROL)
            .executeAsOneOrNull()
            ?.flagValue
            ?.trim()
        // A missing flag leaves raw null, which compares unequal, so the result is false. "TRUE"
        // and " true " count as enabled, but "1" or "yes" do not.
        raw.equals("true", ignoreCase = true)
    }.getOrDefault(false)

    /** Record the `EnableTillStockControl` device flag. */
    fun setTillStockControlEnabled(deviceId: UUID, enabled: Boolean) {
        runCatching {
            // Stored as "true" or "false" via Boolean.toString, which is the form
            // tillStockControlEnabled reads back. A failed write is silently dropped.
            mirrorQueries.upsertDeviceFlag(deviceId.toString(), FLAG_TILL_STOCK_CONTROL, enabled.toString())
        }
    }

    // ===== Sync state =====

    /**
     * Whether [id]'s mirrored transfer carries un-pushed changes — true while
     * its `sync_status` is still `PendingPush`.
     */
    fun hasUnpushedTransfer(id: UUID): Boolean =
        runCatching { transferById(id)?.syncStatus == SyncStatus.PendingPush }.getOrDefault(false)

    /** Whether [id]'s mirrored movement carries un-pushed changes (see [hasUnpushedTransfer]). */
    fun hasUnpushedMovement(id: UUID): Boolean =
        runCatching { movementById(id)?.syncStatus == SyncStatus.PendingPush }.getOrDefault(false)

    // ===== Deserialization =====

    @Throws(JsonProcessingException::class)
    private fun hydrateMovement(
        json: String,
        syncStatus: String,
        lastSyncDirection: String,
        drainedTimestamp: String?,
        lastSyncError: String?,
    ): TillStockMovement = JsonCodec.decodeTillStockMovement(json).copy(
        syncStatus = runCatching { SyncStatus.valueOf(syncStatus) }.getOrDefault(SyncStatus.PendingPush),
        lastSyncDirection = runCatching { SyncDirection.valueOf(lastSyncDirection) }.getOrDefault(SyncDirection.None),
        drainedTimestamp = drainedTimestamp?.let { OffsetDateTime.parse(it) },
        lastSyncError = lastSyncError,
    )

    /**
     * In both hydrate functions, a sync_status value that is not a known SyncStatus name falls
     * back to PendingPush. That makes hasUnpushedTransfer and hasUnpushedMovement report true for
     * it. An unknown direction falls back to None.
     */
    @Throws(JsonProcessingException::class)
    private fun hydrateTransfer(
        json: String,
        syncStatus: String,
        lastSyncDirection: String,
        drainedTimestamp: String?,
        lastSyncError: String?,
    ): TillStockTransfer = JsonCodec.decodeTillStockTransfer(json).copy(
        syncStatus = runCatching { SyncStatus.valueOf(syncStatus) }.getOrDefault(SyncStatus.PendingPush),
        lastSyncDirection = runCatching { SyncDirection.valueOf(lastSyncDirection) }.getOrDefault(SyncDirection.None),
        drainedTimestamp = drainedTimestamp?.let { OffsetDateTime.parse(it) },
        lastSyncError = lastSyncError,
    )

    /**
     * With the default CUSTODY_PAGE, closingCountsForDevice returns at most 5000 movements per
     * call.
     */
    companion object {
        /** Default page size for [closingCountsForDevice]. */
        const val CUSTODY_PAGE: Long = 5000

        /** Device-flag key for till-stock control. */
        const val FLAG_TILL_STOCK_CONTROL = "EnableTillStockControl"
    }

}
