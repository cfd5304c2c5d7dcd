/*
 * Turns a key function that takes an index and an item into a lookup by index alone over items. An
 * index outside items throws.
 */
package com.garnevel.count.ui.count

import com.garnevel.core.sync.ProductLookup

internal class SearchOverlayItemKey(
    private val key: (Int, ProductLookup) -> Any,
    private val items: List<ProductLookup>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
