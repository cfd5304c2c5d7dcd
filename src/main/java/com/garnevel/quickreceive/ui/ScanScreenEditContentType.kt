/*
 * Turns an index into a content type for the item at that position in the edit list.
 */
package com.garnevel.quickreceive.ui

/** Content type via indexed callable. */
internal class ScanScreenEditContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<QuickReceiveLineUi>,
) : Function1<Int, Any?> {
    /**
     * The index must be within the size of the list given at construction.
     */
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
