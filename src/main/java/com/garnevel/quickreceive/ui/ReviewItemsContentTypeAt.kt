/*
 * Turns a per-line content-type function into an index-based one by reading items[index] first.
 */
package com.garnevel.quickreceive.ui

internal class ReviewItemsContentTypeAt(
    private val contentType: (QuickReceiveLineUi) -> Any?,
    private val items: List<QuickReceiveLineUi>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
