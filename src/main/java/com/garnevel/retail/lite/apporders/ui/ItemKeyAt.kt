package com.garnevel.retail.lite.apporders.ui

/**
 * Turns a per-item key function into an index-based lookup over items.
 */
private class ItemKeyAt(private val key: (Any) -> Any?, private val items: List<Any>) :
    (Int) -> Any? { override fun invoke(i: Int) = key(items[i]) }
