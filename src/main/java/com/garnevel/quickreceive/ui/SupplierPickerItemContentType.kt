package com.garnevel.quickreceive.ui

import com.garnevel.core.stockops.SupplierOption

// Maps a list index to the content type of the supplier option at that index.
internal class SupplierPickerItemContentType(
    private val contentType: (SupplierOption) -> Any,
    private val items: List<SupplierOption>,
) : Function1<Int, Any> {
    /**
     * An index outside items throws, so indices must come from this same list.
     */
    override fun invoke(i: Int): Any = contentType(items[i])
}
