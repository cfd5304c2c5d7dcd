/*
 * Fetches the kitchen list in one GET, decoding each entry with JsonCodec.
 */
package com.garnevel.feature.waiter.net

import com.garnevel.core.model.Kitchen
import com.garnevel.core.wire.JsonCodec
import okhttp3.OkHttpClient

/**
 * Pulls the kitchens.
 */
class KitchenClient(
    baseUrl: String,
    token: String,
    http: OkHttpClient = OkHttpClient(),
) : WaiterRestClient(baseUrl, token, http) {

    /**
     * top is sent as the $top query option, capping how many kitchens are returned.
     */
    suspend fun list(top: Int = 200): Result<List<Kitchen>> =
        getList("$base/api/kitchens?\$top=$top", JsonCodec::decodeKitchen)
}
