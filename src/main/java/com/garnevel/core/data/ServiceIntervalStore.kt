/*
 * Stores service intervals as JSON rows, with product id and a 1/0 discontinued flag as extra
 * columns, and reads them back decoded. Every call catches all exceptions and returns Unit, an
 * empty list or zero instead.
 */
package com.garnevel.core.data

import com.garnevel.core.data.db.GarneVelDatabase
import com.garnevel.core.data.db.TyreMirrorQueries
import com.garnevel.core.model.ServiceInterval
import com.garnevel.core.wire.JsonCodec

/** Serviceintervall-Store; Fehler werden geschluckt und auf Standardwerte abgebildet. */
class ServiceIntervalStore(db: GarneVelDatabase) {
    private val q: TyreMirrorQueries = db.tyreMirrorQueries
    fun upsert(interval: ServiceInterval): Any = runCatching {
        q.upsertServiceInterval(interval.serviceIntervalId.toString(), interval.productId.toString(), JsonCodec.encodeServiceInterval(interval), if (interval.isDiscontinued) 1L else 0L)
    }.getOrDefault(Unit)
    /**
     * One undecodable row empties the whole list.
     */
    fun all(): List<ServiceInterval> = runCatching { q.selectServiceIntervals().executeAsList().map { JsonCodec.decodeServiceInterval(it) } }.getOrDefault(emptyList())
    fun count(): Long = runCatching { q.countServiceIntervals().executeAsOne() }.getOrDefault(0L)
}
