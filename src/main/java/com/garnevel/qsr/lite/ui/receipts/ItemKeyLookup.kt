package com.garnevel.qsr.lite.ui.receipts

/** Maps a list index to the key of the item at that index. */
class ItemKeyLookup(private val key: Function1<Any?, Any>, private val items: List<Any?>) :
  Function1<Int, Any> {
  /**
   * An index outside items throws IndexOutOfBoundsException; the key function sees only the item.
   */
  override fun invoke(index: Int): Any = key(items[index])
}
