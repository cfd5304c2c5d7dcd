/*
 * Turns an index into a list key by applying the key function to that item.
 */
package com.garnevel.quickreceive.ui

/** Stable key via indexed callable. */
internal class ScanScreenKey(
    private val key: (Any?) -> Any,
    private val items: List<QuickReceiveLineUi>,
) : Function1<Int, Any?> {
    /**
     * An out-of-range index throws.
     */
    override fun invoke(p1: Int): Any? = key(items[p1])
}
