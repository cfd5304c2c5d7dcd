package com.garnevel.qsr.lite.ui.receipts

/** Yields null for every item. */
object NullKeyFunction : Function1<Any?, Nothing?> {
  /**
   * Ignores its argument, so every item gets the same null result.
   */
  override fun invoke(item: Any?): Nothing? = null
}
