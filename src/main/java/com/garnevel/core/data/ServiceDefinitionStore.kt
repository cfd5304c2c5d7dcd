/*
 * Persists service definitions as JSON rows in the tyre mirror tables, keyed by id, with product
 * id and sort order as extra columns. Upsert, listing and count catch every exception and return
 * Unit, an empty list or zero instead, while delete lets errors reach the caller.
 */
package com.garnevel.core.data

import app.cash.sqldelight.db.QueryResult
import com.garnevel.core.data.db.GarneVelDatabase
import com.garnevel.core.data.db.TyreMirrorQueries
import com.garnevel.core.model.ServiceDefinition
import com.garnevel.core.wire.JsonCodec
import java.util.UUID

/** Service definition store; upsert and read failures are swallowed and fall back to defaults. */
class ServiceDefinitionStore(db: GarneVelDatabase) {
    private val q: TyreMirrorQueries = db.tyreMirrorQueries
    fun upsert(definition: ServiceDefinition): Any = runCatching {
        q.upsertServiceDefinition(definition.serviceDefinitionId.toString(), definition.productId.toString(), JsonCodec.encodeServiceDefinition(definition), definition.sortOrder.toLong())
    }.getOrDefault(Unit)
    /**
     * A single row that fails to decode empties the whole result, not just that row.
     */
    fun all(): List<ServiceDefinition> = runCatching { q.selectServiceDefinitions().executeAsList().map { JsonCodec.decodeServiceDefinition(it) } }.getOrDefault(emptyList())
    fun count(): Long = runCatching { q.countServiceDefinitions().executeAsOne() }.getOrDefault(0L)
    internal fun delete(id: UUID): QueryResult<Long> = q.deleteServiceDefinition(id.toString())
}
