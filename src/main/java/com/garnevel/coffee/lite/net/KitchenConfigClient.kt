/*
 * Fetches kitchen and printer configuration lists with a bearer-token GET on the IO dispatcher.
 * Both public calls go through getList, which extracts the element array with odataElements and
 * hands each element, written back to JSON text, to a JsonCodec decoder.
 */
package com.garnevel.coffee.lite.net

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.garnevel.core.model.Kitchen
import com.garnevel.core.model.PrinterConfig
import com.garnevel.core.wire.JsonCodec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Authenticated GET for kitchen + printer reference data from the API.
 */
class KitchenConfigClient(
    baseUrl: String,
    private val token: String,
    private val http: OkHttpClient = OkHttpClient(),
) {
    private val base = baseUrl.trimEnd('/')
    private val mapper: ObjectMapper = JsonCodec.mapper

    suspend fun kitchens(top: Int = 200): List<Kitchen>? =
        getList("$base/api/kitchens?\$top=$top") { body -> JsonCodec.decodeKitchen(body) }

    suspend fun printerConfigs(top: Int = 100): List<PrinterConfig>? =
        getList("$base/api/printer-configs?\$top=$top") { body -> JsonCodec.decodePrinterConfig(body) }

    /**
     * Returns null on a non-2xx status or any thrown error, an empty list when there is no body,
     * and otherwise the decoded elements, silently dropping any element the decoder rejects.
     */
    private suspend fun <T> getList(url: String, decode: (String) -> T): List<T>? =
        withContext(Dispatchers.IO) {
            runCatching {
                http.newCall(builder(url).get().build()).execute().use { resp ->
                    if (!resp.isSuccessful) return@withContext null
                    val body = resp.body?.string() ?: return@withContext emptyList()
                    odataElements(body).mapNotNull { node ->
                        runCatching { decode(mapper.writeValueAsString(node)) }.getOrNull()
                    }
                }
            }.getOrNull()
        }

    private fun builder(url: String): Request.Builder =
        Request.Builder()
            .url(url)
            .header("Authorization", "Bearer $token")
            .header("Accept", "application/json")

    private fun odataElements(bodyText: String): List<JsonNode> {
        val root = mapper.readTree(bodyText)
        // Only the exact keys "value" and "Value" are checked; any other wrapper, or a body that
        // is not an array, gives an empty list.
        val value = root.get("value") ?: root.get("Value")
        if (value != null && value.isArray) return value.toList()
        return if (root.isArray) root.toList() else emptyList()
    }
}
