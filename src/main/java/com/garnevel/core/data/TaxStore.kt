package com.garnevel.core.data

import com.garnevel.core.data.db.GarneVelDatabase
import com.garnevel.core.data.db.TaxMirrorQueries
import com.garnevel.core.model.Tax
import com.garnevel.core.wire.JsonCodec
import java.util.UUID

/**
 * Persists the tax rows: canonical JSON as the source of truth, with the
 * `code`, apply-on-receipt and discontinued flags as their own columns.
 */
class TaxStore(db: GarneVelDatabase) {

    private val q = db.taxMirrorQueries

    /** Insert/update one tax row. */
    fun upsert(t: Tax) {
        // The flag columns hold 1 for true and 0 for false. Unlike the reads, a write failure here
        // reaches the caller.
        q.upsert(
            id = t.taxId.toString(),
            json = JsonCodec.encodeTax(t),
            code = t.code,
            applyOnReceipt = if (t.applyOnReceipt) 1L else 0L,
            isDiscontinued = if (t.isDiscontinued) 1L else 0L,
        )
    }

    fun byId(taxId: UUID): Tax? = runCatching {
        q.selectById(taxId.toString()).executeAsOneOrNull()?.let(JsonCodec::decodeTax)
    }.getOrNull()

    /** All persisted tax rows, decoded from their JSON; empty if they cannot be read. */
    fun all(): List<Tax> = runCatching {
        // One row that fails to decode empties the whole result rather than being skipped.
        q.selectAll().executeAsList().map(JsonCodec::decodeTax)
    }.getOrDefault(emptyList())

    /**
     * Atomically swap the local tax store to [taxes]: drop every pre-existing
     * row then insert [taxes] in one transaction, so a tax no longer in the
     * list is removed.
     */
    fun replaceAll(taxes: List<Tax>) {
        // A write failure is ignored; the rolled-back transaction leaves the previous rows in place.
        runCatching {
            q.transaction {
                // An empty list leaves the table with no tax rows.
                q.deleteAll()
                for (t in taxes) {
                    // Same column mapping as upsert(); change both together.
                    q.upsert(
                        id = t.taxId.toString(),
                        json = JsonCodec.encodeTax(t),
                        code = t.code,
                        applyOnReceipt = if (t.applyOnReceipt) 1L else 0L,
                        isDiscontinued = if (t.isDiscontinued) 1L else 0L,
                    )
                }
            }
        }
    }
}
