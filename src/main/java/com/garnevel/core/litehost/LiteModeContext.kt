/*
 * Wraps the application context so that one Lite mode's preferences, databases and file
 * directories stay apart from those of other modes in the same install. Name-based stores go
 * through scoped, which adds the mode id as a prefix. Directory getters return a per-mode
 * subfolder, created on each call. forMode returns the plain application context when
 * LiteHost.combined is false.
 */
package com.garnevel.core.litehost

import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import android.database.DatabaseErrorHandler
import android.database.sqlite.SQLiteDatabase
import java.io.File

/**
 * Gives a Lite mode a private storage namespace in the combined install.
 *
 * Preference and database names are prefixed with the mode id, and the files,
 * cache and no-backup directories get a per-mode subdirectory.
 */
class LiteModeContext private constructor(
    base: Context,
    private val mode: String
) : ContextWrapper(base) {

    /**
     * Returning this keeps callers that reach for applicationContext inside the mode's namespace
     * instead of escaping to the unscoped base.
     */
    override fun getApplicationContext(): Context = this

    override fun getSharedPreferences(name: String, mode: Int): SharedPreferences =
        baseContext.getSharedPreferences(scoped(name), mode)

    override fun deleteSharedPreferences(name: String): Boolean =
        baseContext.deleteSharedPreferences(scoped(name))

    override fun getDatabasePath(name: String): File =
        baseContext.getDatabasePath(scoped(name))

    override fun deleteDatabase(name: String): Boolean =
        baseContext.deleteDatabase(scoped(name))

    override fun openOrCreateDatabase(
        name: String,
        mode: Int,
        factory: SQLiteDatabase.CursorFactory?
    ): SQLiteDatabase = baseContext.openOrCreateDatabase(scoped(name), mode, factory)

    override fun openOrCreateDatabase(
        name: String,
        mode: Int,
        factory: SQLiteDatabase.CursorFactory?,
        errorHandler: DatabaseErrorHandler?
    ): SQLiteDatabase =
        baseContext.openOrCreateDatabase(scoped(name), mode, factory, errorHandler)

    /**
     * mkdirs runs on every call, so callers always get the directory; mode "qsr" gives
     * filesDir/lite-qsr.
     */
    override fun getFilesDir(): File =
        File(baseContext.filesDir, "lite-$mode").apply { mkdirs() }

    override fun getCacheDir(): File =
        File(baseContext.cacheDir, "lite-$mode").apply { mkdirs() }

    override fun getNoBackupFilesDir(): File =
        File(baseContext.noBackupFilesDir, "lite-$mode").apply { mkdirs() }

    private fun scoped(name: String): String {
        // An absolute path would bypass the prefix, so it fails with IllegalArgumentException.
        require(!File(name).isAbsolute) { "A handheld storage name must be relative" }
        // Mode "qsr" and name "orders.db" give "qsr_orders.db".
        return "${mode}_$name"
    }

    companion object {
        fun forMode(context: Context, mode: String): Context =
            context.applicationContext.let { application ->
                if (LiteHost.combined) LiteModeContext(application, mode) else application
            }
    }
}
