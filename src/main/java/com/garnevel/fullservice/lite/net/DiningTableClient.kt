package com.garnevel.fullservice.lite.net

import com.fasterxml.jackson.databind.JsonNode
import com.garnevel.core.model.DiningTable
import com.garnevel.core.wire.JsonCodec
import java.io.IOException
import java.util.UUID
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Pulls the host's dining-table reference data over the REST API with the `Authorization: Bearer` staff token,
 * reusing [JsonCodec.decodeDiningTable] for each element.
 *
 * Failures never throw: a network error / HTTP error / unparseable body comes back as [Result.failure].
 * A reachable host with zero tables is [Result.success] with an empty list.
 */
class DiningTableClient(
    baseUrl: String,
    private val token: String,
    private val http: OkHttpClient,
) {
    private val base = baseUrl.trimEnd('/')

    /** GET all dining tables this staff may see (pages `$top`+`$skip`; tolerant of bare/`value` wrappers). */
    fun list(top: Int = 200): Result<List<DiningTable>> = runCatching {
        val all = ArrayList<DiningTable>()
        var skip = 0
        repeat(MAX_PAGES) {
            val (rows, fetched) = page(top, skip)
            all.addAll(rows)
            if (fetched < top) return@runCatching all
            skip += fetched
        }
        error("dining-table paging did not end after $MAX_PAGES pages")
    }

    /** POST `/api/fnb/takeaway-table?storeId=` and decode the dining table the host returns. */
    fun ensureTakeaway(storeId: UUID): Result<DiningTable> = runCatching {
        val req = Request.Builder().url("$base/api/fnb/takeaway-table?storeId=$storeId")
            .header("Authorization", "Bearer $token").header("Accept", "application/json")
        http.newCall(req.post("".toRequestBody(null)).build()).execute().use { resp ->
            if (!resp.isSuccessful) error("HTTP ${resp.code}")
            JsonCodec.decodeDiningTable(resp.body?.string().orEmpty())
        }
    }

    @Throws(IOException::class)
    private fun page(top: Int, skip: Int): Pair<List<DiningTable>, Int> {
        val req = Request.Builder().url("$base/api/dining-tables?\$top=$top&\$skip=$skip")
            .header("Authorization", "Bearer $token").header("Accept", "application/json")
        return http.newCall(req.get().build()).execute().use { resp ->
            if (!resp.isSuccessful) error("HTTP ${resp.code}")
            val body = resp.body?.string().orEmpty()
            if (body.isBlank()) error("dining-table response body was blank")
            val node = JsonCodec.mapper.readTree(body)
            val arr: JsonNode = if (node.has("value")) node.get("value") else node
            val nodes = if (arr.isArray) arr.toList() else listOf(arr)
            val decoded = nodes.mapNotNull { runCatching { JsonCodec.decodeDiningTable(JsonCodec.mapper.writeValueAsString(it)) }.getOrNull() }
            if (nodes.isNotEmpty() && decoded.isEmpty()) error("no dining table in the response could be decoded")
            decoded to nodes.size
        }
    }

    private companion object {
        const val MAX_PAGES = 25
    }

}
