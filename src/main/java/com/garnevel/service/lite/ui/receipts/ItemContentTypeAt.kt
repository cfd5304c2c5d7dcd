/*
 * Turns a per-receipt content-type function into an index lookup over a fixed receipt list.
 */
package com.garnevel.service.lite.ui.receipts

import com.garnevel.core.model.Receipt

internal class ItemContentTypeAt(
    private val contentType: (Receipt) -> Any?,
    private val items: List<Receipt>,
) : (Int) -> Any? {
    /**
     * An index outside the captured list throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
