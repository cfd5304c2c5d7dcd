package com.garnevel.core.fnbui.liteorders

/** Re-read the shop status. */
internal suspend fun refreshStatus(connection: LiteOrdersConnection): Result<LiteShopStatus> =
    connection.api.status(connection.storeId)
