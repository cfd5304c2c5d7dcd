/*
 * Turns an index into a content type for the purchase order at that position in the start list.
 */
package com.garnevel.quickreceive.ui

import com.garnevel.core.stockops.QuickReceivePurchaseOrder

/** Content type via indexed callable. */
internal class StartScreenContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<QuickReceivePurchaseOrder>,
) : Function1<Int, Any?> {
    /**
     * The index must be within the size of the list.
     */
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
