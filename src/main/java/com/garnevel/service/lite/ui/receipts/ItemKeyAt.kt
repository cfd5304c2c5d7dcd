/*
 * Turns a per-receipt key function into an index lookup over a fixed receipt list.
 */
package com.garnevel.service.lite.ui.receipts

import com.garnevel.core.model.Receipt

internal class ItemKeyAt(
    private val key: (Receipt) -> Any?,
    private val items: List<Receipt>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
