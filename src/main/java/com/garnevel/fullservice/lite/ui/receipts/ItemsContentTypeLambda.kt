/*
 * Maps a list index to the content type of its item.
 */
package com.garnevel.fullservice.lite.ui.receipts

class ItemsContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
