package com.garnevel.feature.waiter.net

import com.garnevel.core.model.SeatingOption
import com.garnevel.core.wire.JsonCodec
import okhttp3.OkHttpClient

/**
 * Read-only OData v4 client for [SeatingOption], using `$top`.
 */
class SeatingOptionClient(
    baseUrl: String,
    token: String,
    http: OkHttpClient = OkHttpClient(),
) : WaiterRestClient(baseUrl, token, http) {

    /** Seating options, at most [top] of them. */
    suspend fun list(top: Int = 200): Result<List<SeatingOption>> {
        // \$top is escaped so it reaches the server as the OData option. Options beyond [top] are
        // left out, with no further paging.
        val url = "$base/api/seating-options?\$top=$top"
        return getList(url, JsonCodec::decodeSeatingOption)
    }
}
