/*
 * Mirrors categories locally as rows of encoded JSON plus id, name and a 0/1 discontinued flag,
 * and reads decode the JSON back. upsert writes one row, and replaceAll rebuilds the table from a
 * full list in one transaction.
 */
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
    private val q: CategoryMirrorQueries = db.categoryMirrorQueries

    fun upsert(c: Category) {
        q.upsert(
            id = c.categoryId.toString(),
            json = JsonCodec.encodeCategory(c),
            name = c.name,
            isDiscontinued = if (c.isDiscontinued) 1 else 0,
        )
    }

    /** Active mirrored categories, parsed. Empty on failure. */
    fun active(): List<Category> = runCatching {
        // Decoding runs inside runCatching, so one undecodable row empties the whole result rather
        // than dropping only that row.
        q.selectActive().executeAsList().map { JsonCodec.decodeCategory(it) }
    }.getOrDefault(emptyList())

    fun all(): List<Category> = runCatching {
        q.selectAll().executeAsList().map { JsonCodec.decodeCategory(it) }
    }.getOrDefault(emptyList())

    fun count(): Long = runCatching { q.countAll().executeAsOne() }.getOrDefault(0L)

    /**
     * Failures are swallowed. The transaction rolls back on an exception, so the previous rows
     * remain. An empty list leaves the table empty.
     */
    fun replaceAll(categories: List<Category>) {
        runCatching {
            q.transaction {
                q.deleteAll()
                categories.forEach { c ->
                    q.upsert(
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
