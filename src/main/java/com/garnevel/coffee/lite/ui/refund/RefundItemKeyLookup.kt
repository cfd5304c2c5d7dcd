/*
 * Turns a per-item key function into an index-based one over a fixed list.
 */
package com.garnevel.coffee.lite.ui.refund

/** Verilen dizindeki satırın anahtarını döndürür. */
class RefundItemKeyLookup(
    private val key: (RefundLineUi) -> Any,
    private val items: List<RefundLineUi>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
