/*
 * Adapts a per-item key function into an index lookup over a list.
 */
package com.garnevel.quickreceive

private class ItemKeyLookup<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
