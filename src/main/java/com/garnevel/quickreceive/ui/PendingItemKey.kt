/*
 * Applies key to the pending page at a list index; the resulting key is never null.
 */
package com.garnevel.quickreceive.ui

internal class PendingItemKey(
    private val key: (QuickReceivePendingDocumentPage) -> Any,
    private val items: List<QuickReceivePendingDocumentPage>
) : (Int) -> Any {
    override fun invoke(p1: Int): Any {
        return key(this.items[p1])
    }
}
