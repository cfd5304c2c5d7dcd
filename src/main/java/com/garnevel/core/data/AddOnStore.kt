/*
 * Keeps add-on definitions in a local SQLDelight table, storing each as JSON keyed by its UUID
 * text along with its code, and decodes rows back through JsonCodec on every read.
 */
package com.garnevel.core.data

import app.cash.sqldelight.db.QueryResult
import com.garnevel.core.data.db.GarneVelDatabase
import com.garnevel.core.model.AddOn
import com.garnevel.core.wire.JsonCodec
import java.util.UUID

/** On-device copy of add-on definitions. */
class AddOnStore(db: GarneVelDatabase) {
    private val q = db.addOnMirrorQueries

    /**
     * The whole add-on is written as JSON, so reads rebuild it from this payload.
     */
    fun upsert(addOn: AddOn): QueryResult<Long> = q.upsertAddOn(
        id = addOn.addOnId.toString(), json = JsonCodec.encodeAddOn(addOn), code = addOn.code,
    )

    /**
     * Null when no row has that id.
     */
    fun getById(id: UUID): AddOn? =
        q.selectAddOnById(id.toString()).executeAsOneOrNull()?.let { JsonCodec.decodeAddOn(it) }

    /** Add-ons by id. Unknown ids are skipped. */
    fun byIds(ids: Collection<UUID>): List<AddOn> {
        // An empty id set returns at once without running a query.
        if (ids.isEmpty()) return emptyList()
        // Ids are matched as their string form, the same form upsert writes.
        return q.selectAddOnsByIds(ids.map { it.toString() }).executeAsList().map { JsonCodec.decodeAddOn(it) }
    }

    /** Number of stored add-ons. */
    fun count(): Long = q.countAddOns().executeAsOne()
}
