/*
 * Room database, schema version 1, holding draft and outbox entities behind one DAO.
 */
package com.garnevel.stockaudit.data

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(entities = [AuditDraftEntity::class, AuditOutboxEntity::class], version = 1, exportSchema = false)
abstract class AuditDatabase : RoomDatabase() {
    abstract fun dao(): AuditDao
}
