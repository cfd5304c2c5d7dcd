package com.garnevel.core.data

import com.garnevel.core.data.db.DiningTableMirrorQueries
import com.garnevel.core.data.db.GarneVelDatabase
import com.garnevel.core.model.DiningTable
import com.garnevel.core.wire.JsonCodec
import java.util.UUID

/**
 * Mirror table `DiningTable`. Read failures yield null, empty lists or zero.
 */
class DiningTableStore(private val db: GarneVelDatabase) {

    private val q: DiningTableMirrorQueries = db.diningTableMirrorQueries

    fun upsert(t: DiningTable) {
        q.upsert(
            id = t.diningTableId.toString(),
            json = JsonCodec.encodeDiningTable(t),
            storeId = t.storeId.toString(),
            no = t.no,
            location = t.location,
            seating = t.seating?.toLong(),
            isDiscontinued = if (t.isDiscontinued) 1L else 0L,
        )
    }

    /**
     * Replaces the whole mirror with [tables] in one transaction. Failures are swallowed and leave
     * the prior mirror in place.
     */
    fun replaceAll(tables: List<DiningTable>) {
        // Delete and inserts commit together. If any upsert throws, the transaction rolls back and
        // the exception is discarded, so callers cannot tell the replace failed.
        runCatching {
            db.transaction {
                q.deleteAll()
                tables.forEach(::upsert)
            }
        }
    }

    /**
     * A missing row and a failed query or decode both return null.
     */
    fun getById(id: UUID): DiningTable? =
        runCatching { q.selectById(id.toString()).executeAsOneOrNull()?.let { JsonCodec.decodeDiningTable(it) } }.getOrNull()

    /** Active tables for a store, sorted by location, then number. */
    fun activeForStore(storeId: UUID): List<DiningTable> =
        runCatching { q.selectActiveForStore(storeId.toString()).executeAsList().map { JsonCodec.decodeDiningTable(it) }.sortedWith(compareBy({ it.location ?: "" }, { it.no })) }.getOrElse { emptyList() }

    /** All mirrored tables (caller filters by store). */
    fun all(): List<DiningTable> =
        runCatching { q.selectAll().executeAsList().map { JsonCodec.decodeDiningTable(it) } }.getOrElse { emptyList() }

    /**
     * Zero on failure cannot be told apart from an empty mirror.
     */
    fun count(): Long = runCatching { q.countAll().executeAsOne() }.getOrElse { 0L }
}
