/*
 * Keeps outbox actions and cached strings in two SQLite tables that are created on first open. The
 * helper owns the connection, and its two nested objects go through readableDatabase or
 * writableDatabase on every call. Actions are keyed by key and read back ordered by created_at,
 * while cache rows are keyed by name.
 */
package com.garnevel.shelf.queue

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * SQLite-backed persistence for the outbox and the offline cache, exposed as an
 * [ActionStore] and a [KeyValueCache]. Each operation hits the database directly.
 */
class ShelfDatabase(context: Context) : SQLiteOpenHelper(context.applicationContext, NAME, null, VERSION) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE actions (key TEXT PRIMARY KEY NOT NULL, created_at INTEGER NOT NULL, json TEXT NOT NULL)")
        db.execSQL("CREATE TABLE cache (name TEXT PRIMARY KEY NOT NULL, value TEXT NOT NULL)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    val actionStore: ActionStore = object : ActionStore {
        override fun load(): List<PendingAction> = readableDatabase
            .rawQuery("SELECT json FROM actions ORDER BY created_at", null)
            .use { c -> buildList { while (c.moveToNext()) pendingActionFromJson(c.getString(0))?.let(::add) } }

        override fun save(action: PendingAction) {
            // Because key is the primary key, saving an action with an existing key replaces its
            // whole row, including created_at, which can move it in load order.
            writableDatabase.insertWithOnConflict(
                "actions", null,
                ContentValues().apply {
                    put("key", action.key)
                    put("created_at", action.createdAt)
                    put("json", action.toJson())
                },
                SQLiteDatabase.CONFLICT_REPLACE,
            )
        }

        override fun delete(key: String) {
            // Deleting a key that has no row changes nothing.
            writableDatabase.delete("actions", "key = ?", arrayOf(key))
        }
    }

    val cache: KeyValueCache = object : KeyValueCache {
        override fun get(name: String): String? = readableDatabase
            .rawQuery("SELECT value FROM cache WHERE name = ?", arrayOf(name))
            .use { c -> if (c.moveToFirst()) c.getString(0) else null }

        override fun put(name: String, value: String?) {
            // A null value deletes the row, so a later get returns null, just as for a name that
            // was never set.
            if (value == null) {
                writableDatabase.delete("cache", "name = ?", arrayOf(name))
            } else {
                writableDatabase.insertWithOnConflict(
                    "cache", null,
                    ContentValues().apply { put("name", name); put("value", value) },
                    SQLiteDatabase.CONFLICT_REPLACE,
                )
            }
        }
    }

    private companion object {
        const val NAME = "shelf.db"
        /**
         * Raising this number makes SQLiteOpenHelper call onUpgrade on existing databases instead
         * of onCreate.
         */
        const val VERSION = 1
    }
}
