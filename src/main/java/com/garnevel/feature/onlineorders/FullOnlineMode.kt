package com.garnevel.feature.onlineorders

import com.garnevel.core.model.DeliveryOptions
import com.garnevel.core.model.OrderRequest
import com.garnevel.core.model.OrderRequestStatus

/**
 * The online-order modes. The mode decides which orders each handler lists and drives, and the
 * item layout, the action bar contents and the accept label used by `FullOnlineOrderContent`.
 *
 *  - [Cafe], [Restaurant] — every online order, tables included.
 *  - [Retail] — every non-table online order, advanced through
 *    `accepted → preparing → ready → out-for-delivery / completed`.
 *  - [Buffet] — only pick-up orders that are not deliveries.
 */
enum class FullOnlineMode {
    Cafe, Restaurant, Retail, Buffet;

    /**
     * Whether an order belongs to this mode's lifecycle handler. Retail lists every non-table
     * online order; Buffet lists only `PickUp + !isDelivery` orders.
     */
    fun lists(order: OrderRequest): Boolean = when (this) {
        Cafe, Restaurant -> true
        Retail -> !order.isTableOrder()
        // Both conditions are required, so a pick-up order flagged as a delivery is not a Buffet
        // order.
        Buffet -> order.method == DeliveryOptions.PickUp && !order.isDelivery
    }

    /**
     * The next auto-advance status this mode's handler applies to [order], or null when the order
     * belongs to the other mode's handler, is held awaiting the customer, or has no next step.
     * Buffet moves accepted and preparing orders straight to `ReadyForPickup`.
     */
    fun next(order: OrderRequest): OrderRequestStatus? {
        if (!lists(order)) return null            // mode gate
        if (order.waitingForCustomer) return null // held awaiting the customer
        // Checked before the shared table, so Buffet skips Preparing and moves an Accepted order
        // straight to ReadyForPickup.
        if (this == Buffet && order.status in setOf(OrderRequestStatus.Accepted, OrderRequestStatus.Preparing)) {
            return OrderRequestStatus.ReadyForPickup
        }
        return when (order.status) {
            OrderRequestStatus.Accepted -> OrderRequestStatus.Preparing
            OrderRequestStatus.Preparing -> OrderRequestStatus.ReadyForPickup
            // For Buffet this always gives Completed, since Buffet lists only non-delivery orders.
            OrderRequestStatus.ReadyForPickup ->
                if (order.isDelivery) OrderRequestStatus.OutForDelivery else OrderRequestStatus.Completed
            else -> null
        }
    }
}
