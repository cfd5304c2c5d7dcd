package com.garnevel.core.data

import app.cash.sqldelight.db.SqlDriver
import com.garnevel.core.data.db.GarneVelDatabase

/**
 * The on-device mirror: the [database] handle and the [driver] it was built on. The driver is kept
 * beside the handle for the work done on the raw connection (wiping, reset checks, till number
 * reconciliation), so both always point at the same file.
 */
class MirrorDatabase(
    db: GarneVelDatabase,
    val driver: SqlDriver,
) {
    val database: GarneVelDatabase = db
}
