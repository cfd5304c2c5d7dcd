package com.garnevel.fullservice.lite.net

import com.fasterxml.jackson.core.JsonProcessingException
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
 * Pulls the kitchen and printer-config lists over the REST API with the `Authorization: Bearer` staff token,
 * reusing [JsonCodec]'s mapper and tolerant decoders. Accepts a `value`/`Value` wrapper or a bare array;
 * elements that fail to decode are skipped.
 */
class KitchenConfigClient(
    baseUrl: String,
    private val token: String,
    private val http: OkHttpClient = OkHttpClient(),
) {
    private val base = baseUrl.trimEnd('/')
    private val mapper: ObjectMapper = JsonCodec.mapper

    /** The kitchens this staff may see, or null when the pull failed. */
    suspend fun kitchens(top: Int = 200): List<Kitchen>? =
        getList("$base/api/kitchens?\$top=$top") { JsonCodec.decodeKitchen(it) }

    /** The printer configs this staff may see, or null when the pull failed. */
    suspend fun printerConfigs(top: Int = 100): List<PrinterConfig>? =
        getList("$base/api/printer-configs?\$top=$top") { JsonCodec.decodePrinterConfig(it) }

    /** GET [url] and per-element tolerant-decode the OData/array body; null on any failure, never throws. */
    private suspend fun <T> getList(url: String, decode: (String) -> T): List<T>? = withContext(Dispatchers.IO) {
        runCatching {
            http.newCall(builder(url).get().build()).execute().use { resp ->
                if (!resp.isSuccessful) return@runCatching null
                val body = resp.body?.string() ?: return@runCatching emptyList()
                odataElements(body).mapNotNull { el ->
                    runCatching { decode(mapper.writeValueAsString(el)) }.getOrNull()
                }
            }
        }.getOrNull()
    }

    private fun builder(url: String): Request.Builder {
        val req = Request.Builder().url(url)
            .header("Authorization", "Bearer $token").header("Accept", "application/json")
        return req
    }

    /** Unwrap an OData body to its element array: `value`/`Value` wrapper, else a bare array, else empty. */
    @Throws(JsonProcessingException::class)
    private fun odataElements(bodyText: String): List<JsonNode> {
        val node = mapper.readTree(bodyText)
        val arr = node.get("value") ?: node.get("Value")
        return when {
            arr != null && arr.isArray -> arr.toList()
            node.isArray -> node.toList()
            else -> emptyList()
        }
    }
}
