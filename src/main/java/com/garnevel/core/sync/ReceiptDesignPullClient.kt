/*
 * Fetches receipt designs over HTTP with a bearer token and returns each design as its own JSON
 * string. Any exception, unsuccessful status or blank body yields null instead of throwing.
 */
package com.garnevel.core.sync

import com.fasterxml.jackson.databind.ObjectMapper
import okhttp3.OkHttpClient
import okhttp3.Request

class ReceiptDesignPullClient(
    baseUrl: String,
    private val token: String,
    private val http: OkHttpClient,
) {
    private val base = baseUrl.trimEnd('/')
    private val mapper = ObjectMapper()

    fun designs(top: Int = 200): List<String>? = runCatching {
        val request = Request.Builder()
            .url("$base/api/receipt-designs?\$top=$top")
            .header("Authorization", "Bearer $token")
            .header("Accept", "application/json")
            .get()
            .build()
        http.newCall(request).execute().use { response ->
            if (!response.isSuccessful) return@runCatching null
            val body = response.body?.string().orEmpty()
            if (body.isBlank()) return@runCatching null
            val raw = mapper.readTree(body)
            // Accepts either an object that wraps the list in "value" or a bare array; for
            // example, {"value":[{..},{..}]} gives two strings.
            val array = if (raw.has("value")) raw.get("value") else raw
            array.map { entity -> mapper.writeValueAsString(entity) }
        }
    }.getOrNull()
}
