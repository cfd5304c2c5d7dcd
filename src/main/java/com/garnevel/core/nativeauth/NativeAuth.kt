/*
 * Helpers for reading server JSON leniently and for a per-install device id kept in private
 * preferences, created once and then reused.
 */
package com.garnevel.core.nativeauth

import android.content.Context
import org.json.JSONObject
import java.util.UUID

fun JSONObject.authText(key: String): String {
    // Keys are matched case-insensitively; a JSON null reads as empty.
    val found = keys().asSequence().firstOrNull { it.equals(key, true) }
    // optString renders a JSON null as the text "null", so that text counts as empty, as does a
    // missing key.
    return found?.let { optString(it) }.takeUnless { it == null || it == "null" } ?: ""
}

fun JSONObject.authFlag(key: String): Boolean =
    authText(key).equals("true", ignoreCase = true)

fun nativeDevice(context: Context): String {
    val preferences = context.getSharedPreferences("native-owner", Context.MODE_PRIVATE)
    preferences.getString("device", null)?.let { return it }
    val id = UUID.randomUUID().toString()
    // commit writes synchronously, and check throws if it fails, so an unsaved id is never
    // returned.
    check(preferences.edit().putString("device", id).commit())
    return id
}
