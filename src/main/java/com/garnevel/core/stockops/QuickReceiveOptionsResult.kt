/*
 * Pairs a success flag and optional error text with a list of purchase orders.
 */
package com.garnevel.core.stockops

data class QuickReceiveOptionsResult(
    val success: Boolean,
    val error: String?,
    val purchaseOrders: List<QuickReceivePurchaseOrder>
)
