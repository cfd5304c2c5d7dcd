package com.garnevel.qsr.lite.ui.receipts

/** Maps a list index to the content type of the item at that index. */
class ItemContentTypeLookup(
  private val contentType: Function1<Any?, Any?>,
  private val items: List<Any?>,
) : Function1<Int, Any?> {
  /**
   * As with the key lookup, the index must lie within items.
   */
  override fun invoke(index: Int): Any? = contentType(items[index])
}
