package com.garnevel.core.fnbui.liteorders

/** Mark an order delivered. */
internal suspend fun LiteOrdersConnection.markDelivered(order: LiteAppOrder): Result<Unit> = api.delivered(order.id)
