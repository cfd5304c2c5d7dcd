/*
 * Turns a per-item key function into an index lookup, key(items[index]); an out-of-range index
 * throws.
 */
package com.garnevel.fullservice.lite.ui.refund

class RefundItemKeyAt(
    private val key: (RefundLineUi) -> Any,
    private val items: List<RefundLineUi>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
