/*
 * Keeps compliance logs in a local table as a JSON payload beside id, ticket, product and action
 * columns, and every read decodes that payload back into a ComplianceLog.
 */
package com.garnevel.core.data

import com.garnevel.core.data.db.PharmacyMirrorQueries
import com.garnevel.core.data.db.GarneVelDatabase
import com.garnevel.core.model.ComplianceLog
import com.garnevel.core.wire.JsonCodec
import java.util.UUID

/**
 * Mirror of [ComplianceLog] rows. Rows are inserted, read back as pending,
 * then marked as drained.
 */
class ComplianceLogStore(db: GarneVelDatabase) {
    private val q = db.pharmacyMirrorQueries

    fun insert(log: ComplianceLog) {
        // A null batch number is stored as an empty string in its column, while the JSON payload
        // keeps the original value.
        q.insertComplianceLog(
            log.complianceLogId.toString(),
            log.ticketId.toString(),
            log.productId.toString(),
            log.action,
            JsonCodec.encodeComplianceLog(log),
            log.batchNo ?: "",
        )
    }

    fun byId(id: UUID): ComplianceLog? =
        q.selectComplianceLogById(id.toString()).executeAsOneOrNull()?.let(JsonCodec::decodeComplianceLog)

    /**
     * Returns at most the limit rows, 100 by default.
     */
    fun pending(limit: Long = 100): List<ComplianceLog> =
        q.selectPendingComplianceLogs(limit).executeAsList().map(JsonCodec::decodeComplianceLog)

    fun byTicket(ticketId: UUID): List<ComplianceLog> =
        q.selectComplianceLogsForTicket(ticketId.toString()).executeAsList().map(JsonCodec::decodeComplianceLog)

    fun markDrained(ids: List<UUID>) {
        // An empty id list returns early, so the update query never runs with no ids.
        if (ids.isEmpty()) return
        q.markComplianceLogsDrained(ids.map(UUID::toString))
    }

    fun count(): Long = q.countComplianceLogs().executeAsOne()
}
