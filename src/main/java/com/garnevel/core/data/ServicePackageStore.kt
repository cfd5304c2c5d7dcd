/*
 * Mirrors service packages into the service mirror tables as JSON plus a 1/0 active column, and
 * returns the active ones decoded. No call here catches exceptions, so database and decode errors
 * reach the caller.
 */
package com.garnevel.core.data

import app.cash.sqldelight.db.QueryResult
import com.garnevel.core.data.db.GarneVelDatabase
import com.garnevel.core.data.db.ServiceMirrorQueries
import com.garnevel.core.model.ServicePackage
import com.garnevel.core.wire.JsonCodec
import java.util.UUID

class ServicePackageStore(db: GarneVelDatabase) {
    private val queries: ServiceMirrorQueries = db.serviceMirrorQueries

    fun upsert(value: ServicePackage): QueryResult<Long> =
        queries.upsertServicePackage(value.servicePackageId.toString(), JsonCodec.encodeServicePackage(value), if (value.isActive) 1L else 0L)

    fun active(): List<ServicePackage> =
        queries.selectActiveServicePackages().executeAsList().map { JsonCodec.decodeServicePackage(it) }

    internal fun delete(id: UUID): QueryResult<Long> = queries.deleteServicePackage(id.toString())
}
