/*
 * Turns a per-line key function into an index-based one; index must lie within items.
 */
package com.garnevel.quickreceive.ui

internal class CartItemsKeyAt(
    private val key: (QuickReceiveLineUi) -> Any,
    private val items: List<QuickReceiveLineUi>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
