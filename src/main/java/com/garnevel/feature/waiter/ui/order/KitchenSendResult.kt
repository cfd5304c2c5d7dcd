package com.garnevel.feature.waiter.ui.order

import com.garnevel.core.model.LineItem
import java.util.UUID

object KitchenSendResult {

    /**
     * The send counts as sent only when every routed order was accepted.
     */
    fun verdict(routedOrderIds: Set<UUID>, acceptedOrderIds: Set<UUID>): KitchenSendVerdict =
        when {
            routedOrderIds.isEmpty() -> KitchenSendVerdict.NothingRouted
            // Checked after the empty-routed case, so NothingRouted wins even when nothing was
            // accepted either.
            acceptedOrderIds.isEmpty() -> KitchenSendVerdict.NothingAccepted
            // Accepted ids outside the routed set are ignored and do not block Sent.
            acceptedOrderIds.containsAll(routedOrderIds) -> KitchenSendVerdict.Sent
            else -> KitchenSendVerdict.PartlySent
        }

    /**
     * The updated lines whose kitchen order was accepted.
     */
    fun firedItems(updatedItems: List<LineItem>, acceptedOrderIds: Set<UUID>): List<LineItem> =
        updatedItems.filter { it.kitchenOrderId in acceptedOrderIds }
}
