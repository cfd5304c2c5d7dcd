/*
 * Turns an item-based content-type function into one taking a list index.
 */
package com.garnevel.mixedrice.lite.ui.receipts

class ItemContentTypeAt(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    @Override
    override fun invoke(index: Int): Any? = contentType(items[index])
}
