package com.garnevel.core.data

import com.garnevel.core.data.db.BuffetMirrorQueries
import com.garnevel.core.data.db.GarneVelDatabase
import com.garnevel.core.model.BuffetPackage
import com.garnevel.core.wire.JsonCodec
import java.util.UUID

/**
 * Local mirror for buffet [BuffetPackage] masters. Stateless wrapper over
 * [BuffetMirrorQueries]; it does not own the database's driver lifecycle.
 *
 * Errors are swallowed: a failed write returns [Unit], failed reads fall back to an empty
 * list, `null` or `0`.
 */
class BuffetPackageStore(db: GarneVelDatabase) {
    private val queries: BuffetMirrorQueries = db.buffetMirrorQueries

    fun upsert(pkg: BuffetPackage): Any =
        runCatching {
            queries.upsertBuffetPackage(
                id = pkg.buffetPackageId.toString(),
                code = pkg.code,
                json = JsonCodec.encodeBuffetPackage(pkg),
                sortOrder = pkg.sortOrder.toLong(),
                isActive = if (pkg.isActive) 1L else 0L,
            )
        }.getOrDefault(Unit)

    /** Packages the active-packages query returns. */
    fun active(): List<BuffetPackage> =
        runCatching {
            // A single undecodable row turns the result into an empty list, the same as having no
            // active packages.
            queries.selectActiveBuffetPackages().executeAsList().map { JsonCodec.decodeBuffetPackage(it) }
        }.getOrDefault(emptyList())

    fun byId(id: UUID): BuffetPackage? =
        runCatching {
            // executeAsOneOrNull throws if more than one row comes back. That case, a missing row
            // and a decode error all end as null.
            queries.selectBuffetPackageById(id.toString()).executeAsOneOrNull()
                ?.let { JsonCodec.decodeBuffetPackage(it) }
        }.getOrNull()

    /**
     * Zero on failure, which cannot be told apart from an empty table.
     */
    fun count(): Long =
        runCatching { queries.countBuffetPackages().executeAsOne() }.getOrDefault(0L)
}
