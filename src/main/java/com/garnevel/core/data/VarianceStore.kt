/*
 * Mirrors product variances as JSON next to their name and sort order. Lookups decode the stored
 * JSON back into Variance values. Query and decode failures are not caught here and reach the
 * caller.
 */
package com.garnevel.core.data

import app.cash.sqldelight.db.QueryResult
import com.garnevel.core.data.db.GarneVelDatabase
import com.garnevel.core.data.db.VarianceMirrorQueries
import com.garnevel.core.model.Variance
import com.garnevel.core.wire.JsonCodec
import java.util.UUID

/**
 * Mirror of the store's product variances, stored as JSON next to name and sort order.
 */
class VarianceStore(db: GarneVelDatabase) {

    private val q: VarianceMirrorQueries = db.varianceMirrorQueries

    /**
     * The sort order is widened to Long for the column, and the driver's QueryResult is passed
     * back unchanged.
     */
    fun upsert(v: Variance): QueryResult<Long> = q.upsertVariance(
        v.varianceId.toString(), JsonCodec.encodeVariance(v), v.name, v.sortOrder.toLong(),
    )

    fun getById(id: UUID): Variance? =
        q.selectVarianceById(id.toString()).executeAsOneOrNull()?.let(JsonCodec::decodeVariance)

    fun byIds(ids: Collection<UUID>): List<Variance> {
        // An empty id list returns early, so no query with an empty IN list is ever run.
        if (ids.isEmpty()) return emptyList()
        return q.selectVariancesByIds(ids.map { it.toString() }).executeAsList().map(JsonCodec::decodeVariance)
    }

    fun count(): Long = q.countVariances().executeAsOne()
}
