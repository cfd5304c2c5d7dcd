/*
 * Maps a list index to the content type of that item; an out-of-range index throws.
 */
package com.garnevel.coffee.lite.ui.refund

class RefundItemContentTypeLookup(
    private val contentType: (RefundLineUi) -> Any?,
    private val items: List<RefundLineUi>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
