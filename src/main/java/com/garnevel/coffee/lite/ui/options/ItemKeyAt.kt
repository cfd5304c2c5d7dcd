package com.garnevel.coffee.lite.ui.options

/**
 * Adapter for the `key` of the first `items(...)` call: maps an index to
 * the [key] of the item at that index in [items].
 */
class ItemKeyAt(private val key: (Any) -> Any, private val items: List<Any>) :
    (Int) -> Any {
    /**
     * The index must be valid for items, or the list lookup throws.
     */
    override fun invoke(i: Int): Any = key(items[i])
}
