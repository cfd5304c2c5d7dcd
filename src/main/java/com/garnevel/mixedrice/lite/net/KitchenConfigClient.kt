/*
 * Fetches kitchens and printer configs over HTTP with a Bearer token, both through one generic
 * getList. getList runs the blocking call on the IO dispatcher and splits the body into JSON
 * elements with odataElements. It then turns each element back into JSON text for the given decode
 * function.
 */
package com.garnevel.mixedrice.lite.net

import com.fasterxml.jackson.databind.JsonNode
import com.garnevel.core.model.Kitchen
import com.garnevel.core.model.PrinterConfig
import com.garnevel.core.wire.JsonCodec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Kitchen config pull: `GET /api/kitchens` + `GET /api/printer-configs`
 * (Bearer token), each element decoded via [JsonCodec]; elements that fail to
 * decode are skipped. `null` when the request fails or returns a non-success
 * status.
 */
internal class KitchenConfigClient(
    baseUrl: String,
    private val token: String,
    private val http: OkHttpClient = OkHttpClient(),
) {
    private val base = baseUrl.trimEnd('/')
    private val mapper = JsonCodec.mapper

    suspend fun kitchens(top: Int = 200): List<Kitchen>? =
        getList("$base/api/kitchens?\$top=$top") { JsonCodec.decodeKitchen(it) }

    suspend fun printerConfigs(top: Int = 100): List<PrinterConfig>? =
        getList("$base/api/printer-configs?\$top=$top") { JsonCodec.decodePrinterConfig(it) }

    private suspend fun <T : Any> getList(url: String, decode: (String) -> T): List<T>? =
        withContext(Dispatchers.IO) {
            // Network or parse exceptions also give null, so callers cannot tell them apart from a
            // non-success status; only a missing body gives an empty list.
            runCatching {
                http.newCall(builder(url).get().build()).execute().use { resp ->
                    if (!resp.isSuccessful) return@withContext null
                    val body = resp.body ?: return@withContext emptyList()
                    odataElements(body.string()).mapNotNull { n ->
                        runCatching { decode(mapper.writeValueAsString(n)) }.getOrNull()
                    }
                }
            }.getOrNull()
        }

    private fun builder(url: String): Request.Builder =
        Request.Builder()
            .url(url)
            .header("Authorization", "Bearer $token")
            .header("Accept", "application/json")

    /** `{value:[…]}` (or `Value`) or a bare array → its elements. */
    private fun odataElements(bodyText: String): List<JsonNode> {
        val root = mapper.readTree(bodyText)
        // Only these two exact spellings are checked; an array root has no named fields, so this
        // is null and the bare-array branch applies.
        val value = root["value"] ?: root["Value"]
        return when {
            value?.isArray == true -> value.toList()
            root.isArray -> root.toList()
            else -> emptyList()
        }
    }
}
