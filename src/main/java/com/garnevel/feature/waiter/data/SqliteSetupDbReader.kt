/*
 * Streams id/JSON row pairs out of a read-only setup database; read checks sqlite_master first, so
 * a missing table gives 0 rows.
 */
package com.garnevel.feature.waiter.data

import android.database.sqlite.SQLiteDatabase

import com.garnevel.core.data.SetupDbReader

import java.io.Closeable

/** Reads a setup-db's entity tables through `android.database.sqlite`.
 *  Each row's `<Table>Id` + `Json` columns are handed to the consumer. */
class SqliteSetupDbReader(path: String) : SetupDbReader, Closeable {
    private val db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY)

    override fun read(table: String, consume: (String, String) -> Unit): Int {
        if (!tableExists(table)) return 0
        var n = 0
        // Identifiers can't be bound parameters, so the table name is quoted into the SQL; for
        // table Dish the id column is DishId.
        db.rawQuery("SELECT \"${table}Id\", \"Json\" FROM \"$table\"", null).use { c ->
            while (c.moveToNext()) {
                // Rows with a null id or Json are skipped uncounted, so the count equals consume
                // calls.
                val id = c.getString(0) ?: continue
                val json = c.getString(1) ?: continue
                consume(id, json)
                n++
            }
        }
        return n
    }

    private fun tableExists(table: String): Boolean = db.rawQuery(
        "SELECT 1 FROM sqlite_master WHERE type='table' AND name=?",
        arrayOf(table),
    ).use { it.moveToFirst() }

    override fun close() = db.close()
}
