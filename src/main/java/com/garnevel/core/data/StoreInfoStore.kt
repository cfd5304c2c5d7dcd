package com.garnevel.core.data

import com.garnevel.core.data.db.GarneVelDatabase
import com.garnevel.core.data.db.TyreMirrorQueries
import com.garnevel.core.model.Store
import com.garnevel.core.wire.JsonCodec
import java.util.UUID

/**
 * Persists the mirrored [Store] as canonical wire JSON keyed by its store id,
 * and resolves it again via [byId].
 */
class StoreInfoStore(db: GarneVelDatabase) {

    private val q = db.tyreMirrorQueries

    /** Insert or update the store's mirror row by its id; a failure yields [Unit]. */
    fun upsert(store: Store): Any = runCatching {
        // Keyed by the UUID's string form, which byId must match when it looks the row up.
        q.upsertStore(id = store.storeId.toString(), json = JsonCodec.encodeStore(store))
    }.getOrDefault(Unit)

    /** The mirrored store with the given id, or null if none is stored or it cannot be read. */
    fun byId(id: UUID): Store? = runCatching {
        // A row that fails to decode is reported as null, the same as a missing one.
        q.selectStoreById(id.toString()).executeAsOneOrNull()?.let { JsonCodec.decodeStore(it) }
    }.getOrNull()

    /** The number of mirrored store rows, or 0 if they cannot be counted. */
    fun count(): Long = runCatching { q.countStores().executeAsOne() }.getOrDefault(0L)
}
