/*
 * Adapts a per-item key function to index-based lookup over items.
 */
package com.garnevel.retail.lite.ui.pos

class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {

    override fun invoke(index: Int): Any = key(items[index])
}
