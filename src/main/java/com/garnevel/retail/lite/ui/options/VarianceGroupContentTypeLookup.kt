/*
 * Maps an index to its item's content type; out-of-range indices throw.
 */
package com.garnevel.retail.lite.ui.options

class VarianceGroupContentTypeLookup<T>(
  private val contentType: (T) -> Any?,
  private val items: List<T>,
) : (Int) -> Any? {
  override operator fun invoke(index: Int): Any? = contentType(items[index])
}
