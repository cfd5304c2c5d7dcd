package com.garnevel.core.fnbui.liteorders

/**
 * Resumes the store. Response is the fresh [LiteShopStatus].
 */
internal suspend fun LiteFnbOrdersHub.resumeCall(env: LiteOrdersConnection): Result<LiteShopStatus> =
    env.api.resume(env.storeId)
