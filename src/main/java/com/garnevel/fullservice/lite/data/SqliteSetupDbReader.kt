package com.garnevel.fullservice.lite.data

import android.database.sqlite.SQLiteDatabase

import com.garnevel.core.data.SetupDbReader

import java.io.Closeable

/**
 * Read-only [SetupDbReader] over an exported SQLite config DB.
 * Each table holds `<Table>Id` and `Json` columns.
 */
class SqliteSetupDbReader(path: String) : SetupDbReader, Closeable {
    private val db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY)

    private fun tableExists(table: String): Boolean {
        db.rawQuery("SELECT 1 FROM sqlite_master WHERE type='table' AND name=?", arrayOf(table))
            .use { return it.moveToFirst() }
    }

    override fun read(table: String, consume: (id: String, json: String) -> Unit): Int {
        // A missing table yields 0 instead of a query error.
        if (!tableExists(table)) return 0
        // Escape double quotes so the name stays a single quoted identifier.
        val quoted = table.replace("\"", "\"\"")
        var n = 0
        // The id column is the table name plus Id, so table Menu reads MenuId.
        db.rawQuery("SELECT \"${quoted}Id\", \"Json\" FROM \"$quoted\"", null).use { c ->
            while (c.moveToNext()) {
                // Rows with a null id or Json are skipped and not counted, so the result equals
                // the number of consume calls.
                val id = c.getString(0) ?: continue
                val json = c.getString(1) ?: continue
                consume(id, json)
                n++
            }
        }
        return n
    }

    override fun close() = db.close()
}
