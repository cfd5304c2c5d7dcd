/*
 * Reads and writes held tickets in the local parked-ticket mirror table through generated
 * SQLDelight queries. Most methods wrap their work in runCatching and turn any failure into false,
 * an empty list or zero, so a caller cannot tell a failed read from an empty table. allOrThrow and
 * the two WithinTransaction methods skip that wrapping. A caller running its own transaction
 * therefore sees the exception, and the whole transaction rolls back. delete also removes the held
 * service context stored under the same id.
 */
package com.garnevel.core.data

import app.cash.sqldelight.db.QueryResult
import com.garnevel.core.data.db.ParkedTicketMirrorQueries
import com.garnevel.core.data.db.GarneVelDatabase

class ParkedTicketStore(private val db: GarneVelDatabase) {
    private val queries: ParkedTicketMirrorQueries = db.parkedTicketMirrorQueries

    /**
     * Any query or mapping failure yields an empty list. heldOffline is read as true for any
     * nonzero stored value.
     */
    fun all(): List<StoredParkedTicket> = runCatching {
        queries.selectAll().executeAsList().map {
            StoredParkedTicket(it.parkedTicketId, it.name, it.linesJson, it.itemCount,
                it.total, it.savedAt, it.jobStatus, it.vehiclePlateNo, it.droppedOffAt,
                it.promisedAt, it.queueTicketId, it.queueNo, it.tableSessionId,
                it.heldOffline != 0L)
        }
    }.getOrDefault(emptyList())

    /** Like [all], but lets a query failure propagate instead of returning an empty list. */
    fun allOrThrow(): List<StoredParkedTicket> =
        queries.selectAll().executeAsList().map {
            StoredParkedTicket(it.parkedTicketId, it.name, it.linesJson, it.itemCount,
                it.total, it.savedAt, it.jobStatus, it.vehiclePlateNo, it.droppedOffAt,
                it.promisedAt, it.queueTicketId, it.queueNo, it.tableSessionId,
                it.heldOffline != 0L)
        }

    fun upsert(t: StoredParkedTicket): Boolean = runCatching {
        upsertRow(t)
    }.map { true }.getOrDefault(false)

    /** Writes the held ticket and its service context in one transaction. */
    fun upsertWithServiceContext(t: StoredParkedTicket, contextPayload: String): Boolean =
        runCatching {
            // Both writes share one transaction. If the service-context write throws, the ticket
            // row is rolled back too and the method returns false.
            db.transaction {
                upsertRow(t)
                db.serviceMirrorQueries.upsertHeldServiceContext(t.id, contextPayload)
            }
        }.map { true }.getOrDefault(false)

    fun setJobStatus(id: String, jobStatus: String): Boolean =
        runCatching { queries.setJobStatus(jobStatus, id) }.map { true }.getOrDefault(false)

    fun setPromisedAt(id: String, promisedAt: String?): Boolean =
        runCatching { queries.setPromisedAt(promisedAt, id) }.map { true }.getOrDefault(false)

    fun delete(id: String): Boolean = runCatching {
        db.transaction {
            db.serviceMirrorQueries.deleteHeldServiceContext(id)
            queries.deleteById(id)
        }
    }.map { true }.getOrDefault(false)

    fun rename(id: String, name: String): Boolean =
        runCatching { queries.rename(name, id) }.map { true }.getOrDefault(false)

    fun count(): Long =
        runCatching { queries.countAll().executeAsOne() }.getOrDefault(0L)

    /**
     * The arguments follow the generated query's parameter order, which differs from the field
     * order of StoredParkedTicket because the queue and table fields come before droppedOffAt and
     * promisedAt. heldOffline is stored as 1 or 0.
     */
    private fun upsertRow(t: StoredParkedTicket): QueryResult<Long> = queries.upsert(
        t.id, t.name, t.linesJson, t.itemCount, t.total, t.savedAt, t.jobStatus,
        t.vehiclePlateNo, t.queueTicketId, t.queueNo, t.tableSessionId, t.droppedOffAt,
        t.promisedAt, if (t.heldOffline) 1L else 0L)

    /** The bare row writes, for a caller already inside [GarneVelDatabase.transaction]. */
    internal fun upsertWithinTransaction(t: StoredParkedTicket): QueryResult<Long> = upsertRow(t)

    /**
     * Removes only the ticket row, not its held service context, and lets any failure propagate.
     */
    internal fun deleteWithinTransaction(id: String): QueryResult<Long> = queries.deleteById(id)
}
