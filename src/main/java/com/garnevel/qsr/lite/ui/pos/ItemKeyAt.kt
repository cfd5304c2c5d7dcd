/*
 * Resolves a lazy list key by index through the item-based key callback.
 */
package com.garnevel.qsr.lite.ui.pos

internal class ItemKeyAt(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>,
) : Function1<Int, Any> {
  override fun invoke(i: Int): Any {
    return key.invoke(items[i])
  }
}
