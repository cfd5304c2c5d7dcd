/*
 * Looks up each item's key by its position in the list.
 */
package com.garnevel.fullservice.lite.ui.options

internal class ItemKeyOfAlt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
