package com.garnevel.shelf.queue

import java.util.HashMap

/** A [KeyValueCache] kept in memory; putting null removes the entry. */
class InMemoryCache : KeyValueCache {
    private val map = HashMap<String, String>()

    /**
     * Every access locks the map, since HashMap is not thread-safe.
     */
    override fun get(name: String): String? = synchronized(map) { map[name] }
    override fun put(name: String, value: String?) {
        synchronized(map) {
            // Null removes the entry, so get() cannot tell a null put from a name never set.
            if (value == null) map.remove(name) else map[name] = value
        }
    }
}
