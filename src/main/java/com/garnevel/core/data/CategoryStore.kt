package com.garnevel.core.data

import com.garnevel.core.data.db.CategoryMirrorQueries
import com.garnevel.core.data.db.GarneVelDatabase
import com.garnevel.core.model.Category
import com.garnevel.core.wire.JsonCodec

/**
 * Category mirror store. Reads return empty (or zero) when the query or
 * decoding fails.
 */
class CategoryStore(db: GarneVelDatabase) {
    private val queries: CategoryMirrorQueries = db.categoryMirrorQueries

    fun upsert(c: Category) {
        // Unlike the reads, a write failure here reaches the caller.
        queries.upsert(
            id = c.categoryId.toString(),
            json = JsonCodec.encodeCategory(c),
            name = c.name,
            isDiscontinued = if (c.isDiscontinued) 1 else 0,
        )
    }

    /** Active mirrored categories, parsed. Empty on failure. */
    fun active(): List<Category> = runCatching {
        // Decoding runs inside runCatching, so one undecodable row empties the whole list.
        queries.selectActive().executeAsList().map { JsonCodec.decodeCategory(it) }
    }.getOrDefault(emptyList())

    fun all(): List<Category> = runCatching {
        queries.selectAll().executeAsList().map { JsonCodec.decodeCategory(it) }
    }.getOrDefault(emptyList())

    fun count(): Long = runCatching { queries.countAll().executeAsOne() }.getOrDefault(0L)

    /**
     * Delete and inserts share one transaction, so a failure keeps the old mirror intact, and
     * runCatching hides that failure from the caller.
     */
    fun replaceAll(categories: List<Category>) {
        runCatching {
            queries.transaction {
                queries.deleteAll()
                categories.forEach { c ->
                    queries.upsert(
                        id = c.categoryId.toString(),
                        json = JsonCodec.encodeCategory(c),
                        name = c.name,
                        isDiscontinued = if (c.isDiscontinued) 1 else 0,
                    )
                }
            }
        }
    }
}
