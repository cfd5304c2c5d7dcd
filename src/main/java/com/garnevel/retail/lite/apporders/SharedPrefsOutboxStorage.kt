/*
 * Keeps the outbox as one JSON string in a private SharedPreferences file.
 */
package com.garnevel.retail.lite.apporders

import android.content.Context
import android.content.SharedPreferences

/**
 * SharedPreferences-backed storage for the outbox JSON.
 */
class SharedPrefsOutboxStorage(context: Context) : AppOrderOutboxStorage {

    /**
     * Uses the application context so this storage does not hold on to an Activity.
     */
    private val prefs: SharedPreferences = context.applicationContext
        .getSharedPreferences("garnevel.lite.apporders.outbox", Context.MODE_PRIVATE)

    override fun read(): String? = prefs.getString(KEY, null)

    override fun write(json: String?) {
        // apply() saves in the background; a null json removes the key, so read() then returns
        // null.
        prefs.edit().putString(KEY, json).apply()
    }

    private companion object {
        const val KEY = "items"
    }
}
