package com.garnevel.core.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import app.cash.sqldelight.driver.android.AndroidSqliteDriver
import com.garnevel.core.data.db.GarneVelDatabase

/** A fresh in-memory mirror, built the way the apps' DatabaseFactory builds theirs. */
internal fun openTestMirror(): MirrorDatabase {
    val context = ApplicationProvider.getApplicationContext<Context>()
    val driver = AndroidSqliteDriver(GarneVelDatabase.Schema, context, null)
    MirrorSchemaPatch.apply(driver)
    return MirrorDatabase(GarneVelDatabase(driver), driver)
}
