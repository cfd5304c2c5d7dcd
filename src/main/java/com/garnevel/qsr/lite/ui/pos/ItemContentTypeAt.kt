/*
 * Lets a lazy list ask for a content type by index, resolving items[i] first.
 */
package com.garnevel.qsr.lite.ui.pos

internal class ItemContentTypeAt(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
  override fun invoke(i: Int): Any? {
    return contentType.invoke(items[i])
  }
}
