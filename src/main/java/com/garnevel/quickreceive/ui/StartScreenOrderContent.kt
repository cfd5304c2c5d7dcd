/*
 * Draws a purchase-order card for one list index. A tap on the card reports that order's
 * purchaseOrderId to onSelectPurchaseOrder.
 */
package com.garnevel.quickreceive.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.garnevel.core.stockops.QuickReceivePurchaseOrder
import java.util.UUID

/** Renders one purchase order of the start list. */
internal class StartScreenOrderContent(
    private val items: List<QuickReceivePurchaseOrder>,
    private val onSelectPurchaseOrder: (UUID) -> Unit,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // The click lambda captures this item, so the id sent is the one for the order on this
        // card.
        PurchaseOrderCard(po = item, onClick = { onSelectPurchaseOrder(item.purchaseOrderId) })
    }
}
