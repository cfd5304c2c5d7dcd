package com.garnevel.core.data.db.data

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import com.garnevel.core.data.db.GarneVelDatabase
import kotlin.Unit
import kotlin.reflect.KClass

/**
 * Exposes the schema through GarneVelDatabase::class without naming the implementation.
 */
internal val KClass<GarneVelDatabase>.schema: SqlSchema<QueryResult.Value<Unit>>
  get() = GarneVelDatabaseImpl.Schema

/**
 * Each call wraps the given driver in a new database instance.
 */
internal fun KClass<GarneVelDatabase>.newInstance(driver: SqlDriver): GarneVelDatabase =
    GarneVelDatabaseImpl(driver)
