/*
 * Looks up items[index] and returns contentType's result for that item; an out-of-range index
 * throws.
 */
package com.garnevel.fullservice.lite.ui.refund

class RefundItemContentTypeAt(
    private val contentType: (RefundLineUi) -> Any?,
    private val items: List<RefundLineUi>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
