/*
 * Adapts an Android SharedPreferences store to the PrintKeyValue interface, reading and writing
 * string sets and booleans by key.
 */
package com.garnevel.core.fnbui.onlineprint

import android.content.SharedPreferences

class SharedPrefsPrintKeyValue(private val prefs: SharedPreferences) : PrintKeyValue {
    /**
     * A missing key yields an empty set, and toSet hands callers a separate set rather than the
     * one the preferences returned.
     */
    override fun getStringSet(key: String): Set<String> =
        prefs.getStringSet(key, emptySet()).orEmpty().toSet()

    override fun putStringSet(key: String, value: Set<String>) {
        prefs.edit().putStringSet(key, value).apply()
    }

    override fun getBoolean(key: String, default: Boolean): Boolean =
        prefs.getBoolean(key, default)

    override fun putBoolean(key: String, value: Boolean) {
        prefs.edit().putBoolean(key, value).apply()
    }

    companion object {
        /** Name of the preferences file holding the online-print settings. */
        const val PREFS_NAME = "online_print"
    }
}
