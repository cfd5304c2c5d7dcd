package com.garnevel.count.data

import android.content.Context
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.driver.android.AndroidSqliteDriver
import com.garnevel.core.data.MirrorDatabase
import com.garnevel.core.data.MirrorSchemaPatch
import com.garnevel.core.data.db.GarneVelDatabase

/**
 * Builds the on-device mirror for the stock-take app, applying [MirrorSchemaPatch]
 * to the driver first. Pass a real Android driver ([createDatabase]) or any other
 * one ([createDatabase] with a driver).
 */
fun createDatabase(context: Context): MirrorDatabase = createDatabase(
    AndroidSqliteDriver(GarneVelDatabase.Schema, context, "garnevel-stocktake.db"),
)

/**
 * The Context overload delegates here, so both paths share the patch step.
 */
fun createDatabase(driver: SqlDriver): MirrorDatabase {
    // The patch runs before the database wrapper is built on this driver.
    MirrorSchemaPatch.apply(driver)
    return MirrorDatabase(db = GarneVelDatabase.invoke(driver), driver = driver)
}
