package com.garnevel.retail.lite.ui.refund

/** Maps a list index to the key of the refund line at that index. */
class RefundItemKeyProvider(
  private val key: (RefundLineUi) -> Any,
  private val items: List<RefundLineUi>,
) : Function1<Int, Any?> {
  override fun invoke(index: Int): Any? {
    // index must lie within items, otherwise the list lookup throws.
    return key(items[index])
  }
}
