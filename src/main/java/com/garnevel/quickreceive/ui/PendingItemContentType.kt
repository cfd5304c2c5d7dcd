/*
 * Looks up the pending page at a list index and returns the content type that contentType gives
 * for it.
 */
package com.garnevel.quickreceive.ui

internal class PendingItemContentType(
    private val contentType: (QuickReceivePendingDocumentPage) -> Any?,
    private val items: List<QuickReceivePendingDocumentPage>
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? {
        return contentType(this.items[p1])
    }
}
