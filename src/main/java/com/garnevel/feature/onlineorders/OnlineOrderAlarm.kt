package com.garnevel.feature.onlineorders

import com.garnevel.core.fnbui.OrderAlarmHub
import com.garnevel.core.fnbui.OrderAlarmOrders
import com.garnevel.core.model.OrderRequest

/**
 * Feature-side alarm for online orders; [asOnlineOrderAlarm] backs it with an [OrderAlarmHub],
 * keyed by the online order id.
 */
interface OnlineOrderAlarm {
    /** Called when an owner proposal has been answered; does nothing by default. */
    fun proposalAnswered() {}

    fun replace(orders: List<OrderRequest>)

    fun acknowledge(order: OrderRequest)

    fun unacknowledge(order: OrderRequest)
}

fun OrderAlarmHub.asOnlineOrderAlarm(): OnlineOrderAlarm = object : OnlineOrderAlarm {
    override fun proposalAnswered() {
        this@asOnlineOrderAlarm.proposalAnswered()
    }

    // Every call replaces the hub feed named "online" with the converted orders.
    override fun replace(orders: List<OrderRequest>) = this@asOnlineOrderAlarm.replaceFeed(
        feed = "online",
        orders = OrderAlarmOrders.fromOnline(orders),
    )

    // Keys go through OrderAlarmOrders.onlineId rather than the raw orderRequestId, matching
    // unacknowledge.
    override fun acknowledge(order: OrderRequest) = this@asOnlineOrderAlarm.acknowledge(
        OrderAlarmOrders.onlineId(order.orderRequestId),
    )

    override fun unacknowledge(order: OrderRequest) = this@asOnlineOrderAlarm.unacknowledge(
        OrderAlarmOrders.onlineId(order.orderRequestId),
    )
}
