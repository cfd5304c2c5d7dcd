/*
 * Turns a per-item key function into an index-based lookup over items.
 */
package com.garnevel.retail.lite.ui.pos

class CartSheetItemKeyLambda(
    val key: (Any?) -> Any,
    val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
