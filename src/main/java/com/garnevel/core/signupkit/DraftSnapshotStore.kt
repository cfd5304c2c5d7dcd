package com.garnevel.core.signupkit

import android.content.SharedPreferences
import org.json.JSONObject

/** Per-screen SharedPreferences snapshot. `key` is used as the preference key as is -
 *  no prefix is added. */
class DraftSnapshotStore(
    private val preferences: SharedPreferences,
    private val key: String,
) {
    /**
     * Stored text that is not valid JSON yields null instead of throwing.
     */
    fun load(): JSONObject? =
        runCatching { preferences.getString(key, null)?.let(::JSONObject) }.getOrNull()
    /**
     * commit() writes synchronously and returns whether the write succeeded.
     */
    fun save(snapshot: JSONObject): Boolean =
        preferences.edit().putString(key, snapshot.toString()).commit()
    fun clear(): Boolean = preferences.edit().remove(key).commit()
}
