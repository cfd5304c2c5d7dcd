package com.garnevel.core.fnbui.liteorders

/** Hand an order over; sends the complete verb. */
internal suspend fun LiteOrdersConnection.handOver(order: LiteAppOrder): Result<Unit> = api.complete(order.id)

/**
 * Hand an order over: dispatch it, or complete it under a cash intent that
 * collects cash when the order does. An order with nothing to hand over
 * succeeds at once.
 */
internal suspend fun handOver(
    connection: LiteOrdersConnection,
    order: LiteAppOrder,
    hub: LiteFnbOrdersHub,
): Result<Unit> = when (LiteFnbOrderLogic.handover(order)) {
    // Nothing to hand over, so no call is made.
    HandoverAction.None -> Result.success(Unit)
    HandoverAction.Dispatch -> connection.api.dispatch(order.id)
    // Completion runs inside the hub's cash intent, and whether cash is collected follows the
    // order itself.
    HandoverAction.Complete -> hub.withCashIntent(
        order = order,
        collect = LiteAppOrderCash.collectsCash(order),
    ) { intent ->
        connection.api.paidCollected(order.id, hub.staff() ?: "", intent)
    }
}
