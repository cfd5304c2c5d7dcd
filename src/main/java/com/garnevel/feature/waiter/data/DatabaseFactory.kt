/*
 * Builds the waiter's local MirrorDatabase on the file garnevel-waiter.db, running
 * MirrorSchemaPatch on the driver before wrapping it with the generated database.
 */
package com.garnevel.feature.waiter.data

import android.content.Context

import app.cash.sqldelight.driver.android.AndroidSqliteDriver

import com.garnevel.core.data.MirrorDatabase
import com.garnevel.core.data.MirrorSchemaPatch
import com.garnevel.core.data.db.GarneVelDatabase

fun createDatabase(context: Context): MirrorDatabase {
    val driver = AndroidSqliteDriver(GarneVelDatabase.Schema, context, "garnevel-waiter.db")
    MirrorSchemaPatch.apply(driver)
    return MirrorDatabase(GarneVelDatabase(driver), driver)
}
