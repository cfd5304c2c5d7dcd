package com.garnevel.retail.lite.data

import android.content.Context
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.driver.android.AndroidSqliteDriver
import com.garnevel.core.data.MirrorDatabase
import com.garnevel.core.data.MirrorSchemaPatch
import com.garnevel.core.data.db.GarneVelDatabase
import com.garnevel.core.litehost.LiteHost

/** Creates the SQLDelight database, applies [MirrorSchemaPatch] to the driver and wraps
 *  both in [MirrorDatabase]. */
fun createDatabase(context: Context): MirrorDatabase {
    val driver: SqlDriver = AndroidSqliteDriver(
        schema = GarneVelDatabase.Schema,
        context = context,
        name = LiteHost.scoped("retail", "garnevel-retail.db"),
    )
    // The patch runs on the raw driver before GarneVelDatabase wraps it, so the wrapper starts on the
    // patched schema.
    MirrorSchemaPatch.apply(driver)
    return MirrorDatabase(GarneVelDatabase(driver), driver)
}
