/*
 * Adapts the container's receipt printing to the LiteOrderReceiptPrinter interface, so callers
 * that hold only that interface can print app orders.
 */
package com.garnevel.fullservice.lite.di

import com.garnevel.core.fnbui.liteorders.LiteAppOrder
import com.garnevel.core.fnbui.liteorders.LiteOrderReceipt
import com.garnevel.core.fnbui.liteorders.LiteOrderReceiptPrinter

/**
* Prints an app order's receipt by delegating to [AppContainer.printAppOrderReceipt].
*/

internal class LiteOrderReceiptPrinterImpl(private val container: AppContainer) : LiteOrderReceiptPrinter {
    /**
     * Returns the container's Boolean result unchanged, with no retry here.
     */
    override suspend fun print(order: LiteAppOrder, labels: LiteOrderReceipt.Labels): Boolean {
        return container.printAppOrderReceipt(order, labels)
    }

}
