package com.garnevel.core.fnbui.liteorders

/** Mark an order's food ready. */
internal suspend fun LiteOrdersConnection.foodReady(order: LiteAppOrder): Result<Unit> = api.ready(order.id)
