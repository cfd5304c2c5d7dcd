package com.garnevel.core.data

import com.garnevel.core.data.db.GarneVelDatabase
import com.garnevel.core.data.db.TableSessionMirrorQueries
import com.garnevel.core.model.SyncDirection
import com.garnevel.core.model.SyncStatus
import com.garnevel.core.model.TableSession
import com.garnevel.core.wire.JsonCodec
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.UUID

/** Local mirror of table sessions, stored as JSON rows plus queryable columns and sync state. */
class TableSessionStore(db: GarneVelDatabase) {

    private val q: TableSessionMirrorQueries = db.tableSessionMirrorQueries

    init {
        // Runs on every construction, costing a scan of all rows. It makes older rows comparable
        // with keys written by [upsert] and [forTableSince].
        normalizeTimestamps()
    }

    /** Re-encode every row's timestamp column through [sortKey] once, at construction, in one transaction.
     *  Idempotent: a timestamp already in sort-key form is left untouched. Any failure is swallowed. */
    private fun normalizeTimestamps() {
        // A throw inside the transaction rolls the whole pass back. Swallowing it lets
        // construction finish, but rows keep their old form and range reads may misorder.
        runCatching {
            q.transaction {
                val everything = q.selectAllTimestamps().executeAsList()
                for (ts in everything) {
                    val parsed = ts.timestamp ?: continue
                    // Defensive: skip a token that does not parse rather than crashing the app over one corrupt row.
                    val key = runCatching { sortKey(OffsetDateTime.parse(parsed)) }.getOrNull() ?: continue
                    // Writing only changed rows keeps a repeat pass to a read-only scan.
                    if (key != parsed) q.setTimestamp(key, ts.tableSessionId)
                }
            }
        }
    }

    fun upsert(s: TableSession) {
        // Arguments are positional and must follow the query's column order. Only the timestamp
        // goes through [sortKey]. drainedTimestamp is stored in OffsetDateTime.toString form,
        // which [hydrate] parses back.
        q.upsert(
            s.tableSessionId.toString(),
            JsonCodec.encodeTableSession(s),
            s.diningTableId.toString(),
            s.status.name,
            s.ticketId?.toString(),
            s.tableGroupId?.toString(),
            sortKey(s.timestamp),
            s.syncStatus.name,
            s.lastSyncDirection.name,
            s.drainedTimestamp?.toString(),
            s.lastSyncError,
        )
    }

    /**
     * A read fault, or an unknown enum name rejected by valueOf in [hydrate], returns null just as
     * absence does. Use [getByIdOrThrow] to tell them apart.
     */
    fun getById(id: UUID): TableSession? =
        runCatching { q.selectById(id.toString(), ::hydrate).executeAsOneOrNull() }.getOrNull()

    /** The row for [id] as stored, propagating a database fault instead of returning null; null only when
     *  the row is absent. */
    fun getByIdOrThrow(id: UUID): TableSession? =
        q.selectById(id.toString(), ::hydrate).executeAsOneOrNull()

    /** The table's most recent session regardless of status, or null on absence or failure. */
    fun latestForTable(diningTableId: UUID): TableSession? {
        return runCatching { q.selectLatestForTable(diningTableId.toString(), ::hydrate).executeAsOneOrNull() }.getOrNull()
    }

    /** Latest session per table from local state; empty on failure. */
    fun latestPerTable(): List<TableSession> {
        return runCatching { q.selectLatestPerTable(::hydrate).executeAsList() }.getOrDefault(emptyList())
    }

    /** Open sessions for [diningTableId]; empty when the read fails. */
    fun openForTable(diningTableId: UUID): List<TableSession> = openForTableOrNull(diningTableId) ?: emptyList()

    /** Open sessions for [diningTableId], or null when the read fails. */
    fun openForTableOrNull(diningTableId: UUID): List<TableSession>? {
        // Null means the read failed, while an empty list means the table has no open session.
        return runCatching { q.selectOpenForTable(diningTableId.toString(), ::hydrate).executeAsList() }.getOrNull()
    }

    /** This table's sessions from [since] on, compared by [sortKey]; empty on failure. */
    fun forTableSince(diningTableId: UUID, since: OffsetDateTime): List<TableSession> =
        runCatching { q.selectForTableSince(diningTableId.toString(), sortKey(since), ::hydrate).executeAsList() }
            .getOrDefault(emptyList())

    /** A group's sessions; empty on failure. */
    fun forGroup(tableGroupId: UUID): List<TableSession> {
        return runCatching { q.selectByGroup(tableGroupId.toString(), ::hydrate).executeAsList() }.getOrDefault(emptyList())
    }

    /** A group's sessions, propagating a database fault instead of returning empty. */
    fun forGroupOrThrow(tableGroupId: UUID): List<TableSession> =
        q.selectByGroup(tableGroupId.toString(), ::hydrate).executeAsList()

    /** The session holding [ticketId], or null on absence or failure. */
    fun forTicket(ticketId: UUID): TableSession? =
        runCatching { q.selectByTicket(ticketId.toString(), ::hydrate).executeAsOneOrNull() }.getOrNull()

    /** Rows awaiting upload; empty on failure. */
    fun pendingPush(): List<TableSession> =
        runCatching { q.selectPendingPush(::hydrate).executeAsList() }.getOrDefault(emptyList())

    /** Map a stored row back to a [TableSession], overlaying sync state from its columns. */
    private fun hydrate(
        json: String, syncStatus: String, lastSyncDirection: String,
        drainedTimestamp: String?, lastSyncError: String?,
    ): TableSession =
        JsonCodec.decodeTableSession(json).copy(
            syncStatus = SyncStatus.valueOf(syncStatus),
            lastSyncDirection = SyncDirection.valueOf(lastSyncDirection),
            drainedTimestamp = drainedTimestamp?.let { OffsetDateTime.parse(it) },
            lastSyncError = lastSyncError,
        )

    /** Mark the given ids as drained with [drainedTimestamp]. A no-op on an empty [ids]. */
    fun markDrained(ids: List<UUID>, drainedTimestamp: String) {
        if (ids.isEmpty()) return
        // Best-effort: a failure here is swallowed.
        runCatching { q.markDrained(drainedTimestamp, ids.map { it.toString() }) }
    }

    /**
     * Keys are compared as strings, so the offset must be folded in. 10:00+02:00 becomes
     * 08:00:00.0000000Z and sorts before 09:30:00.0000000Z, although the raw text would sort after
     * it. Digits past the seventh fraction digit are dropped, so instants that differ only there
     * get equal keys.
     */
    companion object {
        /** Fixed 7-digit fraction, always `Z`, with the instant normalized to UTC. */
        private val SORT_KEY: DateTimeFormatter = DateTimeFormatter
            .ofPattern("uuuu-MM-dd'T'HH:mm:ss.SSSSSSS'Z'")
            .withZone(ZoneOffset.UTC)

        /** The lexicographic sort key for a session stamp: fixed-width UTC form so string order matches
         *  instant order. */
        fun sortKey(t: OffsetDateTime): String = SORT_KEY.format(t.toInstant())
    }
}
