package com.garnevel.core.data

import com.garnevel.core.data.db.GarneVelDatabase
import com.garnevel.core.data.db.TyreMirrorQueries
import com.garnevel.core.model.CommissionKind
import com.garnevel.core.model.CommissionRecord
import com.garnevel.core.model.CommissionRole
import com.garnevel.core.wire.JsonCodec
import java.util.UUID

/**
 * Commission records, persisted locally and drained through [pending] and
 * [markDrained].
 *
 * [save] inserts a record as pending. [upsertPulled] writes a pulled
 * record as drained, unless a pending local copy of it already exists.
 */
class CommissionRecordStore(db: GarneVelDatabase) {

    private val q: TyreMirrorQueries = db.tyreMirrorQueries

    fun save(record: CommissionRecord) {
        insert(record, drained = false)
    }

    fun upsertPulled(record: CommissionRecord) {
        // The lookup and the write share one transaction, so the pending check and the insert see
        // the same row.
        q.transaction {
            // Reads only the drained flag of a local row: 0 means pending, null means no row.
            val existing = q.selectCommissionDrainedById(
                record.commissionRecordId.toString(),
            ).executeAsOneOrNull()
            // An already drained local row is written again from the pulled copy.
            when {
                // No local row: insert as drained.
                existing == null -> insert(record, drained = true)
                // Pending local row: keep it as is.
                existing == 0L -> Unit
                else -> insert(record, drained = true)
            }
        }
    }

    /** The recorded derivation for one ticket line, role and kind, or null. */
    fun find(
        ticketId: UUID,
        lineItemId: UUID?,
        role: CommissionRole,
        kind: CommissionKind,
    ): CommissionRecord? = q.selectCommissionByLine(
        ticketId = ticketId.toString(),
        lineItemId = lineItemId?.toString() ?: ABSENT_LINE_KEY,
        role = role.name,
        kind = kind.name,
    ).executeAsOneOrNull()?.let(JsonCodec::decodeCommissionRecord)

    /** Deletes the pulled copy of the record [id]. */
    internal fun deletePulled(id: UUID) =
        q.deletePulledCommissionRecord(id.toString())

    private fun insert(record: CommissionRecord, drained: Boolean) {
        // Tip discards line identity (empty key); Earning keeps its line id,
        // falling back to the record id; other kinds key by record id.
        val lineKey = when (record.kind) {
            // Every Tip for a ticket, role and kind shares the empty key, so find with a null line
            // id matches Tips.
            CommissionKind.Tip -> ABSENT_LINE_KEY
            // An Earning without a line id is keyed by its own record id, so find with a null line
            // id never returns it.
            CommissionKind.Earning -> record.lineItemId?.toString()
                ?: record.commissionRecordId.toString()
            else -> record.commissionRecordId.toString()
        }
        q.insertCommissionRecord(
            id = record.commissionRecordId.toString(),
            ticketId = record.ticketId.toString(),
            employeeId = record.employeeId.toString(),
            productId = record.productId.toString(),
            json = JsonCodec.encodeCommissionRecord(record),
            drained = if (drained) 1L else 0L,
            lineItemId = lineKey,
            role = record.role.name,
            kind = record.kind.name,
        )
    }

    /**
     * A single undecodable row makes this return an empty list.
     */
    fun forTicket(ticketId: UUID): List<CommissionRecord> = runCatching {
        q.selectCommissionsForTicket(ticketId.toString()).executeAsList()
            .map { JsonCodec.decodeCommissionRecord(it) }
    }.getOrDefault(emptyList())

    /** Point lookup by id, or null when absent. */
    fun byId(id: UUID): CommissionRecord? = q
        .selectCommissionRecordById(id.toString())
        .executeAsOneOrNull()
        ?.let(JsonCodec::decodeCommissionRecord)

    /**
     * Unlike forTicket, query and decoding failures here reach the caller.
     */
    fun pending(limit: Long): List<CommissionRecord> =
        q.selectPendingCommissionRecords(limit).executeAsList()
            .map { JsonCodec.decodeCommissionRecord(it) }

    fun markDrained(ids: List<UUID>) {
        // An empty list returns before any statement is run.
        if (ids.isEmpty()) return
        q.markCommissionRecordsDrained(ids.map { it.toString() })
    }

    /** Row count (all statuses); 0 on failure. */
    fun count(): Long = runCatching { q.countCommissionRecords().executeAsOne() }.getOrDefault(0L)

    private companion object {
        const val ABSENT_LINE_KEY = ""
    }
}
