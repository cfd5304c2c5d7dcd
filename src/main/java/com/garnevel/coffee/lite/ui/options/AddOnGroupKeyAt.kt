package com.garnevel.coffee.lite.ui.options

/** Adapter for the `key` of the second `items(...)` call. */
class AddOnGroupKeyAt(private val key: (Any) -> Any, private val items: List<Any>) :
    (Int) -> Any {
    /**
     * Same rule here: an out-of-range index throws from the list lookup.
     */
    override fun invoke(i: Int): Any = key(items[i])
}
