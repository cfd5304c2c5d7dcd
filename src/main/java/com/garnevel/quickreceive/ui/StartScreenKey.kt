/*
 * Turns an index into a list key by applying the key function to the purchase order at that
 * position.
 */
package com.garnevel.quickreceive.ui

import com.garnevel.core.stockops.QuickReceivePurchaseOrder

/** Stable key via indexed callable. */
internal class StartScreenKey(
    private val key: (Any?) -> Any,
    private val items: List<QuickReceivePurchaseOrder>,
) : Function1<Int, Any?> {
    override fun invoke(p1: Int): Any? = key(items[p1])
}
