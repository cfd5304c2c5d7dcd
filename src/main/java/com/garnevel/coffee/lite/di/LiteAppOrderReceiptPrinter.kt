/*
 * Prints receipts for app orders by passing the order and the given labels to the container's
 * receipt routine, returning its success flag unchanged.
 */
package com.garnevel.coffee.lite.di

import com.garnevel.core.fnbui.liteorders.LiteAppOrder
import com.garnevel.core.fnbui.liteorders.LiteOrderReceipt
import com.garnevel.core.fnbui.liteorders.LiteOrderReceiptPrinter

class LiteAppOrderReceiptPrinter(
    private val owner: AppContainer,
) : LiteOrderReceiptPrinter {
    override suspend fun print(order: LiteAppOrder, labels: LiteOrderReceipt.Labels): Boolean =
        owner.printAppOrderReceipt(order, labels)
}
