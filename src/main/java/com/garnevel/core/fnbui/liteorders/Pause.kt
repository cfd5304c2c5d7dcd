package com.garnevel.core.fnbui.liteorders

/** Pause the shop. */
internal suspend fun pause(connection: LiteOrdersConnection): Result<LiteShopStatus> =
    connection.api.pause(connection.storeId)
