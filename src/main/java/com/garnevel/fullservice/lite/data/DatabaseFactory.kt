package com.garnevel.fullservice.lite.data

import android.content.Context

import app.cash.sqldelight.driver.android.AndroidSqliteDriver

import com.garnevel.core.data.MirrorDatabase
import com.garnevel.core.data.MirrorSchemaPatch
import com.garnevel.core.data.db.GarneVelDatabase
import com.garnevel.core.litehost.LiteHost
import com.garnevel.fullservice.lite.FnbLiteMode

/** Opens the fnb-lite local mirror database. */
fun createDatabase(context: Context): MirrorDatabase {
    // The file name is scoped by FnbLiteMode.ID, so each mode gets its own database file.
    val driver = AndroidSqliteDriver(
        schema = GarneVelDatabase.Schema,
        context = context,
        name = LiteHost.scoped(FnbLiteMode.ID, "garnevel-retail.db"),
    )
    // Patch the schema of an existing database before it is used.
    MirrorSchemaPatch.apply(driver)
    // The patched driver is the one passed on.
    return MirrorDatabase(GarneVelDatabase(driver), driver)
}
