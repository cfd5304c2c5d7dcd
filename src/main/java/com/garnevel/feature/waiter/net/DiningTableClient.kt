package com.garnevel.feature.waiter.net

import com.garnevel.core.model.DiningTable
import com.garnevel.core.model.EMPTY_UUID
import com.garnevel.core.wire.JsonCodec
import okhttp3.OkHttpClient
import java.util.UUID

/**
 * Lists dining tables. When [storeId] is supplied and is not the all-zero sentinel, the request is
 * narrowed to tables belonging to that store; otherwise all tables are requested.
 */
class DiningTableClient(
    baseUrl: String,
    token: String,
    http: OkHttpClient = OkHttpClient(),
) : WaiterRestClient(baseUrl, token, http) {

    suspend fun list(
        storeId: UUID? = null,
        top: Int = 200,
    ): Result<List<DiningTable>> {
        val filter = storeFilter(storeId)
        return getList("$base/api/dining-tables?$filter\$top=$top", JsonCodec::decodeDiningTable)
    }

    /**
     * The clause ends in '&' so the caller can append \$top directly, e.g. "?\$filter=StoreId eq
     * '<id>'&\$top=200"; null or EMPTY_UUID yields "?\$top=200".
     */
    private fun storeFilter(storeId: UUID?): String =
        if (storeId == null || storeId == EMPTY_UUID) {
            ""
        } else {
            "\$filter=StoreId eq '$storeId'&"
        }
}
