/*
 * Adapts a per-item contentType function to the grid's index-based lookup.
 */
package com.garnevel.retail.lite.ui.pos

class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? = contentType(items[index])
}
