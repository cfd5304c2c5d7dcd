package com.garnevel.retail.lite.data

import android.database.sqlite.SQLiteDatabase
import com.garnevel.core.data.SetupDbReader
import java.io.Closeable

/** [SetupDbReader] over a setup database file, opened read-only straight through
 *  android.database.sqlite and read purely through rawQuery. */
class SqliteSetupDbReader(path: String) : SetupDbReader, Closeable {

    private val db: SQLiteDatabase = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY)

    /** Each table holds rows keyed by a `<table>Id` column next to a `Json` column;
     *  rows with a null id or json are skipped. */
    override fun read(table: String, consume: (id: String, json: String) -> Unit): Int {
        // A missing table counts as zero rows, not an error.
        if (!tableExists(table)) return 0
        var count = 0
        // Table names cannot be bound as parameters, so they are quoted into the SQL text after
        // the existence check.
        db.rawQuery("SELECT \"${table}Id\", \"Json\" FROM \"$table\"", null).use { c ->
            while (c.moveToNext()) {
                val id = c.getString(0) ?: continue
                val json = c.getString(1) ?: continue
                consume(id, json)
                count++
            }
        }
        // Only rows passed to consume are counted: five rows, one with a null Json, returns 4.
        return count
    }

    private fun tableExists(table: String): Boolean =
        db.rawQuery(
            "SELECT 1 FROM sqlite_master WHERE type='table' AND name=?",
            arrayOf(table)
        ).use { it.moveToFirst() }

    override fun close() = db.close()
}
