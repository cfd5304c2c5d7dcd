package com.garnevel.feature.waiter.net

import com.garnevel.core.model.KitchenOrder
import com.garnevel.core.wire.JsonCodec
import okhttp3.OkHttpClient

/**
 * Posts a [KitchenOrder], encoded with [JsonCodec.encodeKitchenOrder], to the back-office
 * kitchen-order sync endpoint.
 */
class KitchenDispatchClient(
    baseUrl: String,
    token: String,
    http: OkHttpClient = OkHttpClient(),
) : WaiterRestClient(baseUrl, token, http) {

    /**
     * The caller learns only success or failure; Result<Unit> hands back nothing from the
     * response.
     */
    suspend fun send(order: KitchenOrder): Result<Unit> =
        sendUnit(
            builder("$base/api/fnb/kitchen-orders/sync")
                .post(jsonBody(JsonCodec.encodeKitchenOrder(order))),
        )
}
