/*
 * Wraps an OkHttp client with bearer auth and JSON handling for subclasses. builder() sets the
 * headers and jsonBody() wraps payloads, and the send helpers run the call on Dispatchers.IO and
 * fold every failure into a Result. A non-success status becomes HttpStatusException, while a
 * payload that fails to decode is dropped quietly instead of failing the call.
 */
package com.garnevel.feature.waiter.net

import com.fasterxml.jackson.databind.JsonNode
import com.garnevel.core.wire.JsonCodec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Base for the waiter REST clients: base + bearer auth + JSON + a couple of send/decode helpers. */
abstract class WaiterRestClient(baseUrl: String, private val token: String, protected val http: OkHttpClient) {
    /**
     * Trailing slashes are removed so subclasses can append "/path" without doubling them, e.g.
     * "h/api//" becomes "h/api".
     */
    protected val base = baseUrl.trimEnd('/')
    protected val mapper = JsonCodec.mapper
    private val jsonMedia = "application/json".toMediaType()

    protected fun builder(url: String) = Request.Builder().url(url)
        .header("Authorization", "Bearer $token").header("Accept", "application/json")

    protected fun jsonBody(json: String) = json.toRequestBody(jsonMedia)

    protected suspend fun sendUnit(builder: Request.Builder): Result<Unit> = withContext(Dispatchers.IO) { runCatching {
        http.newCall(builder.build()).execute().use { if (!it.isSuccessful) throw HttpStatusException(it.code) }
    }}

    protected suspend fun <T> sendOne(builder: Request.Builder, decode: (String) -> T): Result<T?> = withContext(Dispatchers.IO) { runCatching {
        http.newCall(builder.build()).execute().use {
            // A missing or blank body gives a successful null. A decode exception also gives null,
            // not a failure.
            if (!it.isSuccessful) throw HttpStatusException(it.code); it.body?.string()?.ifBlank { null }
        }?.let { body -> runCatching { decode(body) }.getOrNull() }
    }}

    protected suspend fun <T> getList(url: String, decode: (String) -> T): Result<List<T>> = withContext(Dispatchers.IO) { runCatching {
        http.newCall(builder(url).get().build()).execute().use { resp ->
            if (!resp.isSuccessful) throw HttpStatusException(resp.code)
            val body = resp.body?.string() ?: return@use emptyList()
            // Each element is written back to a JSON string so the same String decoder works per
            // item. Elements that fail to decode are skipped, so one bad row does not lose the
            // whole list.
            odataElements(body).mapNotNull { runCatching { decode(mapper.writeValueAsString(it)) }.getOrNull() }
        }
    }}

    /** Accepts both a bare JSON array and an OData envelope (`value` / `Value`). */
    private fun odataElements(body: String): List<JsonNode> {
        val root = mapper.readTree(body)
        val arr = root.get("value") ?: root.get("Value")
        // If "value" exists but is not an array, the root is checked instead. An object without an
        // array "value" gives an empty list.
        val node = if (arr != null && arr.isArray) arr else if (root.isArray) root else return emptyList()
        return node.toList()
    }
}
