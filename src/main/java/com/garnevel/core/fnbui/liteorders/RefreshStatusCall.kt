package com.garnevel.core.fnbui.liteorders

/**
 * Fetches the store's [FnbListing].
 */
internal suspend fun LiteFnbOrdersHub.refreshStatusCall(env: LiteOrdersConnection): Result<FnbListing> =
    env.api.listing(env.storeId)
