/*
 * Persists the seen-key list in private shared preferences as one newline-joined string and reads
 * it back, dropping blank entries.
 */
package com.garnevel.core.liteui

import android.content.Context
import android.content.SharedPreferences

/** Keeps the seen keys in shared preferences, one per line. */
class LiteOnlineSeenStore(context: Context) {
    private val prefs: SharedPreferences = context.applicationContext
        .getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun load(): List<String> =
        prefs.getString(KEY, null)
            ?.split('\n')
            ?.filter { it.isNotBlank() }
            .orEmpty()

    fun save(seen: List<String>) {
        // apply writes in the background without blocking. Because load splits on newlines, a key
        // containing one comes back as several keys.
        prefs.edit().putString(KEY, seen.joinToString("\n")).apply()
    }

    private companion object {
        const val PREFS = "lite_online_seen"
        const val KEY = "seen"
    }
}
