package com.garnevel.qsr.lite.di

import com.garnevel.core.fnbui.liteorders.LiteAppOrder
import com.garnevel.core.fnbui.liteorders.LiteOrderReceipt
import com.garnevel.core.fnbui.liteorders.LiteOrderReceiptPrinter

/**
 * Prints an order's receipt with the given labels through [container]'s
 * [AppContainer.printAppOrderReceipt].
 */
internal class LiteOrderReceiptPrinterImpl(private val container: AppContainer) : LiteOrderReceiptPrinter {
    /**
     * Passes the order and labels through unchanged. The Boolean outcome comes straight from
     * printAppOrderReceipt.
     */
    override suspend fun print(order: LiteAppOrder, labels: LiteOrderReceipt.Labels): Boolean =
        container.printAppOrderReceipt(order, labels)
}
