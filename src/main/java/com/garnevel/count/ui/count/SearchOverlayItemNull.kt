package com.garnevel.count.ui.count

import com.garnevel.core.sync.ProductLookup

internal class SearchOverlayItemNull(
    private val items: List<ProductLookup>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The value is unused, but an index outside items still throws here.
        items[index]
        // Search results share no content type.
        return null
    }
}
