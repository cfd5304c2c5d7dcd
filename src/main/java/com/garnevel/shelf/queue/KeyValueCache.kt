package com.garnevel.shelf.queue

/**
 * A tiny synchronous key → string store.
 */
interface KeyValueCache {
    fun get(name: String): String?
    fun put(name: String, value: String?)
}
