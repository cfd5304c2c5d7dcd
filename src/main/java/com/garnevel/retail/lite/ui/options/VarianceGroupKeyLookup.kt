/*
 * Maps an index to the key computed for the item there.
 */
package com.garnevel.retail.lite.ui.options

class VarianceGroupKeyLookup<T>(
  private val key: (T) -> Any,
  private val items: List<T>,
) : (Int) -> Any {
  override operator fun invoke(index: Int): Any = key(items[index])
}
