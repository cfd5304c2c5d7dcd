/*
 * Mirrors buffet guest categories into a local table: writes store the whole object as JSON beside
 * its id, code, sort order and an active flag, and reads rebuild objects from that JSON only. Each
 * call runs inside runCatching, so failures come back as Unit, an empty list or 0.
 */
package com.garnevel.core.data

import com.garnevel.core.data.db.BuffetMirrorQueries
import com.garnevel.core.data.db.GarneVelDatabase
import com.garnevel.core.model.BuffetGuestCategory
import com.garnevel.core.wire.JsonCodec

/**
 * Local mirror for buffet [BuffetGuestCategory] masters. See [BuffetPackageStore] for the
 * pattern.
 */
class BuffetGuestCategoryStore(db: GarneVelDatabase) {
    private val queries: BuffetMirrorQueries = db.buffetMirrorQueries

    fun upsert(category: BuffetGuestCategory): Any =
        runCatching {
            queries.upsertBuffetGuestCategory(
                id = category.buffetGuestCategoryId.toString(),
                code = category.code,
                json = JsonCodec.encodeBuffetGuestCategory(category),
                sortOrder = category.sortOrder.toLong(),
                isActive = if (category.isActive) 1L else 0L,
            )
        }.getOrDefault(Unit)

    fun active(): List<BuffetGuestCategory> =
        runCatching {
            // One undecodable row makes map throw, so the call returns an empty list, not the
            // remaining rows.
            queries.selectActiveBuffetGuestCategories().executeAsList()
                .map { JsonCodec.decodeBuffetGuestCategory(it) }
        }.getOrDefault(emptyList())

    fun all(): List<BuffetGuestCategory> =
        runCatching {
            queries.selectAllBuffetGuestCategories().executeAsList()
                .map { JsonCodec.decodeBuffetGuestCategory(it) }
        }.getOrDefault(emptyList())

    fun count(): Long =
        runCatching { queries.countBuffetGuestCategories().executeAsOne() }.getOrDefault(0L)
}
