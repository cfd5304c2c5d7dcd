package com.garnevel.core.fnbui.liteorders

/**
 * Fetches only the store's [LiteShopStatus].
 */
internal suspend fun LiteFnbOrdersHub.refreshStatusOnlyCall(env: LiteOrdersConnection): Result<LiteShopStatus> =
    env.api.status(env.storeId)
