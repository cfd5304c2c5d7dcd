/*
 * Reads, writes and wipes kitchen routing as string entries in SharedPreferences, each key
 * namespaced by a shared prefix and mapped to fields by KitchenRoutingCodec. Save and clear first
 * remove every prefixed key, so stale fields from an earlier routing do not survive.
 */
package com.garnevel.core.fnbui

import android.content.SharedPreferences

/** Persists kitchen routing in SharedPreferences under a key prefix; KitchenRoutingCodec maps the fields. */
class KitchenRoutingStore(private val preferences: SharedPreferences) {
    fun load(): KitchenRouting {
        // Any failure while reading or decoding yields a default KitchenRouting instead of
        // throwing.
        return runCatching {
            val snapshot = preferences.all
                .filterKeys { it.startsWith(PREFIX) }
                .mapKeys { it.key.removePrefix(PREFIX) }
                .mapValues { it.value.toString() }
            KitchenRoutingCodec.decode(snapshot)
        }.getOrElse { KitchenRouting() }
    }
    fun save(routing: KitchenRouting) {
        val editor = preferences.edit()
        preferences.all.keys.filter { it.startsWith(PREFIX) }.forEach(editor::remove)
        KitchenRoutingCodec.encode(routing).forEach { (name, value) -> editor.putString(PREFIX + name, value) }
        editor.apply()
    }
    fun clear() {
        val editor = preferences.edit()
        preferences.all.keys.filter { it.startsWith(PREFIX) }.forEach(editor::remove)
        editor.apply()
    }
    private companion object { const val PREFIX = "kitchen_routing." }
}
