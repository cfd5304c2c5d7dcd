package com.garnevel.core.fnbui.liteorders

/** Mark an order completed. */
internal suspend fun LiteOrdersConnection.complete(order: LiteAppOrder): Result<Unit> = api.complete(order.id)
