/*
 * Turns a per-item content-type function into an index-based lookup over items.
 */
package com.garnevel.retail.lite.ui.pos

class CartSheetItemContentTypeLambda(
    val contentType: (Any?) -> Any?,
    val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
