package com.garnevel.count.net

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.garnevel.count.domain.StockTakeProgress
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.UUID

/**
 * GET /api/stock-takes/counting-capabilities to tell whether this server
 * supports stock-take progress at all, then GET
 * /api/stock-takes/progress?storeId=… if it does. [fetch] returns null when
 * the server doesn't support progress — not an error.
 */
class StockTakeProgressClient(
    baseUrl: String,
    private val token: String,
    private val http: OkHttpClient = OkHttpClient(),
) {
    private val base = baseUrl.trimEnd('/')
    private val mapper = ObjectMapper()

    suspend fun fetch(storeId: UUID?): StockTakeProgress? {
        val capabilities = get("$base/api/stock-takes/counting-capabilities")
        if (!supportsProgress(capabilities)) return null
        val url = "$base/api/stock-takes/progress".toHttpUrl().newBuilder()
            .apply {
                if (storeId != null) addQueryParameter("storeId", storeId.toString())
            }
            .build()
            .toString()
        return parseStockTakeProgress(get(url))
    }

    private suspend fun get(url: String): JsonNode = withContext(Dispatchers.IO) {
        val builder = Request.Builder().url(url)
            .header("Authorization", "Bearer $token")
            .header("Accept", "application/json")
        if (base.startsWith("http://")) builder.header("X-Forwarded-Proto", "https")
        http.newCall(builder.build()).execute().use { response ->
            if (!response.isSuccessful) {
                throw IllegalStateException("Stock take progress unavailable (HTTP ${response.code})")
            }
            val text = response.body?.string()
                ?: throw IllegalStateException("Empty stock take progress response")
            mapper.readTree(text)
        }
    }
}
