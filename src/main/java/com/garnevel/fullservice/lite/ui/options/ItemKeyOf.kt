/*
 * Adapts a per-item key function to take a list index.
 */
package com.garnevel.fullservice.lite.ui.options

internal class ItemKeyOf(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
