package com.garnevel.qsr.lite.ui.pos

// Per-item callback that yields null for every item.
internal object ItemsKeyNull : Function1<Any?, Nothing?> {
  /**
   * Every item gets the same null result, whatever the item is.
   */
  override fun invoke(item: Any?): Nothing? = null
}
