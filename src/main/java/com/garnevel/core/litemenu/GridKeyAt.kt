/*
 * Maps a list index to the key computed for that grid item.
 */
package com.garnevel.core.litemenu

internal class GridKeyAt<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(it: Int): Any = key(items[it])
}
