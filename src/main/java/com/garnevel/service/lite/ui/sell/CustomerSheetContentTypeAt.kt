/*
 * Returns the content type the given function assigns to the item at an index.
 */
package com.garnevel.service.lite.ui.sell

class CustomerSheetContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
