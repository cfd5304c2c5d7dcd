package com.garnevel.core.data

import com.garnevel.core.data.db.KitchenMirrorQueries
import com.garnevel.core.data.db.GarneVelDatabase
import com.garnevel.core.model.Kitchen
import com.garnevel.core.wire.JsonCodec
import java.util.UUID

/**
 * Offline mirror of the kitchens resolved for this store ([Kitchen]).
 * The payload is stored as JSON ([JsonCodec]); the structural columns
 * drive filtering.
 *
 * Read paths degrade to empty on a corrupt row rather than throwing.
 */
class KitchenStore(private val db: GarneVelDatabase) {
    private val q = db.kitchenMirrorQueries

    /**
     * isDiscontinued is stored as 1 or 0 so the structural column can be filtered in SQL.
     */
    fun upsert(k: Kitchen) {
        q.upsert(
            id = k.kitchenId.toString(),
            json = JsonCodec.encodeKitchen(k),
            storeId = k.storeId.toString(),
            kitchenType = k.kitchenType,
            printerDeviceId = k.printerDeviceId?.toString(),
            isDiscontinued = if (k.isDiscontinued) 1L else 0L,
        )
    }

    /**
     * If any upsert throws, the transaction rolls back, so the earlier rows stay in place and the
     * failure is not reported.
     */
    fun replaceAll(kitchens: List<Kitchen>) {
        runCatching {
            db.transaction {
                q.deleteAll()
                kitchens.forEach { upsert(it) }
            }
        }
    }

    /**
     * A row that fails to decode empties the whole result, not just that row.
     */
    fun activeForStore(storeId: UUID): List<Kitchen> = runCatching {
        q.selectActiveForStore(storeId.toString())
            .executeAsList()
            .map { JsonCodec.decodeKitchen(it) }
    }.getOrDefault(emptyList())

    /**
     * Active kitchen per distinct, non-blank kitchen type (first wins).
     */
    fun byTypeForStore(storeId: UUID): Map<String, Kitchen> =
        activeForStore(storeId)
            .filter { !it.kitchenType.isNullOrBlank() }
            .groupBy { it.kitchenType!! }
            .mapValues { (_, stations) -> stations.first() }

    /**
     * Returns 0 when the query fails.
     */
    fun count(): Long = runCatching { q.countAll().executeAsOne() }.getOrDefault(0L)
}
