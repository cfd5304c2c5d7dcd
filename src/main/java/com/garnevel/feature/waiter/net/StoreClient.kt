package com.garnevel.feature.waiter.net

import com.garnevel.core.model.Store
import com.garnevel.core.wire.JsonCodec
import java.util.UUID
import okhttp3.OkHttpClient

/**
 * Fetches a single store by id. Returns a [Result]; a missing store becomes a failure.
 */
class StoreClient(
    baseUrl: String,
    token: String,
    http: OkHttpClient = OkHttpClient(),
) : WaiterRestClient(baseUrl, token, http) {

    /**
     * $top=1 caps the reply at one row; mapCatching turns the error() on an empty list into a
     * failed Result instead of throwing.
     */
    suspend fun get(storeId: UUID): Result<Store> =
        getList("$base/api/stores?\$filter=StoreId eq '$storeId'&\$top=1", JsonCodec::decodeStore)
            .mapCatching { list -> list.firstOrNull() ?: error("Store $storeId not found") }
}
