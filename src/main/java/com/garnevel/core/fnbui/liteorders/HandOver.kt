package com.garnevel.core.fnbui.liteorders

/** Hand an order over; sends the complete verb. */
internal suspend fun LiteOrdersConnection.handOver(order: LiteAppOrder): Result<Unit> = api.complete(order.id)
