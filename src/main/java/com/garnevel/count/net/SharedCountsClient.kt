/*
 * Reads stock-take counts shared between counting devices from the server, using a bearer token on
 * every request. `requireContributionSupport` asks the capabilities endpoint whether the server
 * accepts contributions and throws if it does not. `fetch` builds a filtered query for one closing
 * date and decodes each element of the returned JSON array into a `StockTake`. Both go through the
 * private `get`, which does the blocking HTTP call and parses the body as a JSON tree.
 */
package com.garnevel.count.net

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.garnevel.core.model.StockTake
import com.garnevel.core.wire.JsonCodec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import java.time.LocalDate
import java.util.UUID

/**
 * Reads the stock-take counts shared between counting devices from the server.
 */
class SharedCountsClient(baseUrl: String, private val token: String, private val http: OkHttpClient = OkHttpClient()) {
    private val base = baseUrl.trimEnd('/')
    private val mapper = ObjectMapper()

    suspend fun requireContributionSupport() {
        val capabilities = get("$base/api/stock-takes/counting-capabilities")
        // Either key casing is accepted, and an absent key counts as unsupported because of the
        // false default.
        val supported = capabilities.path("Contributions").asBoolean(false)
            || capabilities.path("contributions").asBoolean(false)
        if (!supported) {
            throw IllegalStateException("The server needs the shared-count update. Counts remain saved on this device.")
        }
    }

    suspend fun fetch(
        date: LocalDate,
        storeId: UUID?,
        location: String?,
        liveOnly: Boolean = false,
    ): List<StockTake> {
        // The date is sent as ISO yyyy-MM-dd and allLocations is always true; the store, location
        // and liveOnly filters are added only when given.
        val url = "$base/api/stock-takes/counts".toHttpUrl().newBuilder()
            .addQueryParameter("closingDate", date.toString())
            .addQueryParameter("allLocations", "true")
            .apply {
                if (storeId != null) addQueryParameter("storeId", storeId.toString())
                if (location != null) addQueryParameter("location", location)
                if (liveOnly) addQueryParameter("liveOnly", "true")
            }.build().toString()
        val response = get(url)
        // A successful reply that is not an array, such as an error object, is rejected before any
        // decoding.
        if (!response.isArray) throw IllegalStateException("Invalid shared-count response")
        // Each element is written back to a JSON string for `JsonCodec`, and any decoding failure
        // propagates to the caller.
        return response.map { JsonCodec.decodeStockTake(it.toString()) }
    }

    /**
     * `execute()` blocks, so it runs on the IO dispatcher, and `use` closes the response. A
     * non-2xx status or a null body throws rather than returning a node.
     */
    private suspend fun get(url: String): com.fasterxml.jackson.databind.JsonNode = withContext(Dispatchers.IO) {
        val builder = Request.Builder().url(url)
            .header("Authorization", "Bearer $token")
            .header("Accept", "application/json")
        http.newCall(builder.build()).execute().use { response ->
            if (!response.isSuccessful) throw IllegalStateException("Shared counts unavailable (HTTP ${response.code})")
            val text = response.body?.string() ?: throw IllegalStateException("Empty shared-count response")
            mapper.readTree(text)
        }
    }
}
