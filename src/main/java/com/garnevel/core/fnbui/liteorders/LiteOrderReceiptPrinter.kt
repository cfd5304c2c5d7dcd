package com.garnevel.core.fnbui.liteorders

/**
 * Prints the customer receipt for an app order.
 */
fun interface LiteOrderReceiptPrinter {
    /**
     * Suspends until done, and the result reports whether the receipt completed printing.
     */
    suspend fun print(order: LiteAppOrder, labels: LiteOrderReceipt.Labels): Boolean
}
