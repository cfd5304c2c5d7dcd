/*
 * Performs the same index-to-key mapping as ItemKeyLookup over its own list and key function.
 */
package com.garnevel.qsr.lite.ui.options

internal class ItemKeyLookupAlt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
