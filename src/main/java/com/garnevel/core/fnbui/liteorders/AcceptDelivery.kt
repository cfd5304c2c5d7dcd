/*
 * Accepts a delivery order through the backend and returns that call's result unchanged.
 */
package com.garnevel.core.fnbui.liteorders

internal suspend fun LiteOrdersConnection.acceptDelivery(
    order: LiteAppOrder,
    readyIn: Int,
    change: Map<String, Any>,
    hub: LiteFnbOrdersHub,
): Result<Unit> {
    val result = api.acceptDelivery(order.id, readyIn, change)
    // A failed call leaves the hub unchanged.
    if (result.isSuccess) {
        hub.markAnswered(order.id)
        hub.rememberReadyIn(order.id, readyIn)
    }
    return result
}
