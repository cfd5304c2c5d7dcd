/*
 * Applies contentType to the document at a given list index; an index outside the list throws.
 */
package com.garnevel.quickreceive.ui

internal class DocumentItemContentType(
    private val contentType: (QuickReceiveDocumentUi) -> Any?,
    private val items: List<QuickReceiveDocumentUi>
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? {
        return contentType(this.items[p1])
    }
}
