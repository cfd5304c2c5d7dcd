/*
 * Turns a per-entry content-type function into an index lookup by reading the entry at that index.
 */
package com.garnevel.coffee.lite.ui.receipts

import com.garnevel.core.posui.receipts.ReceiptEntry

internal class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<ReceiptEntry>,
) : (Int) -> Any? { override fun invoke(index: Int) = contentType(items[index]) }
