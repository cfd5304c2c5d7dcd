/*
 * Stores dispensed-drug label snapshots as encoded JSON rows keyed by label id, with ticket id,
 * line-item id, print count and a drained flag kept as separate columns, and decodes them on every
 * read. Callers fetch rows with pending(limit) and then mark them with markDrained. recordPrint
 * builds a copy of the label with its print count raised and saves that copy.
 */
package com.garnevel.core.data

import com.fasterxml.jackson.core.JsonProcessingException
import com.garnevel.core.data.db.GarneVelDatabase
import com.garnevel.core.model.DispensedDrugLabel
import com.garnevel.core.wire.JsonCodec
import java.time.OffsetDateTime
import java.util.UUID

/** Offline store for dispensed-drug label snapshots. */
class DispensedDrugLabelStore(db: GarneVelDatabase) {
    private val q = db.pharmacyMirrorQueries

    @Throws(JsonProcessingException::class)
    fun save(label: DispensedDrugLabel, drained: Boolean = false) {
        // The JSON is encoded as an argument before the upsert runs, so an encoding failure leaves
        // the stored row as it was.
        q.upsertDispensedDrugLabel(
            id = label.dispensedDrugLabelId.toString(),
            ticketId = label.ticketId.toString(),
            lineItemId = label.lineItemId.toString(),
            json = JsonCodec.encodeDispensedDrugLabel(label),
            printCount = label.printCount.toLong(),
            drained = if (drained) 1L else 0L,
        )
    }

    fun forTicket(ticketId: UUID): List<DispensedDrugLabel> =
        q.selectLabelsForTicket(ticketId.toString()).executeAsList()
            .map { JsonCodec.decodeDispensedDrugLabel(it) }

    fun byId(id: UUID): DispensedDrugLabel? =
        q.selectDispensedDrugLabelById(id.toString()).executeAsOneOrNull()
            ?.let { JsonCodec.decodeDispensedDrugLabel(it) }

    fun pending(limit: Long = 100): List<DispensedDrugLabel> =
        q.selectPendingLabels(limit).executeAsList().map { JsonCodec.decodeDispensedDrugLabel(it) }

    fun markDrained(ids: List<UUID>) {
        // An empty list returns early, so the query is never run with no ids.
        if (ids.isEmpty()) return
        q.markLabelsDrained(ids.map { it.toString() })
    }

    /** Bump and persist local reprint accounting; only the print count and print time change. */
    @Throws(JsonProcessingException::class)
    fun recordPrint(label: DispensedDrugLabel, at: OffsetDateTime): DispensedDrugLabel {
        // Example: a label with printCount 2 is saved as 3 with lastPrintedAt set to at, and the
        // label passed in keeps its old values.
        val updated = label.copy(printCount = label.printCount + 1, lastPrintedAt = at)
        // Passing drained false writes the flag as 0, even if this row was marked drained before.
        save(updated, drained = false)
        return updated
    }

    fun count(): Long = q.countDispensedLabels().executeAsOne()
}
