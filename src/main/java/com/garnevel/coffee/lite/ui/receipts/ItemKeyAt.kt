/*
 * Turns a per-entry key function into an index lookup whose key is never null.
 */
package com.garnevel.coffee.lite.ui.receipts

import com.garnevel.core.posui.receipts.ReceiptEntry

internal class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<ReceiptEntry>,
) : (Int) -> Any { override fun invoke(index: Int) = key(items[index]) }
