/*
 * Adapts the container's order receipt printing to the LiteOrderReceiptPrinter interface, passing
 * order and labels straight through.
 */
package com.garnevel.mixedrice.lite.di

import com.garnevel.core.fnbui.liteorders.LiteAppOrder
import com.garnevel.core.fnbui.liteorders.LiteOrderReceipt
import com.garnevel.core.fnbui.liteorders.LiteOrderReceiptPrinter

/// [LiteOrderReceiptPrinter] that delegates the order receipt to
/// [AppContainer.printAppOrderReceipt].
class AppOrderReceiptPrinter(private val app: AppContainer) : LiteOrderReceiptPrinter {
    /**
     * The Boolean comes unchanged from printAppOrderReceipt; nothing here retries or catches.
     */
    override suspend fun print(order: LiteAppOrder, labels: LiteOrderReceipt.Labels): Boolean =
        app.printAppOrderReceipt(order, labels)
}
