/*
 * Copies variance records from a paged JSON endpoint into the local store. syncAll calls fetchPage
 * repeatedly with a growing skip, and fetchPage runs an authenticated GET on the IO dispatcher.
 * fetchPage accepts either an envelope or a bare array and maps each entry, dropping any that
 * fail. It stores the raw row count in lastRawCount, which syncAll reads right after each call, so
 * overlapping syncAll calls would share that field.
 */
package com.garnevel.retail.lite.net

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.MissingNode
import com.garnevel.core.data.VarianceStore
import com.garnevel.core.model.Variance
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.UUID

/**
 * Pulls the variance list page by page from the OData endpoint and upserts each entry
 * into the local [VarianceStore].
 */
class VarianceSyncClient(
    baseUrl: String,
    private val token: String,
    private val varianceStore: VarianceStore,
    private val http: OkHttpClient = OkHttpClient(),
) {
    private val base = baseUrl.trimEnd('/')
    private val mapper = ObjectMapper()
    // Number of rows the server returned for the last page, before unparseable entries are dropped.
    private var lastRawCount = 0

    /**
     * Returns the number of entries stored; for example, with pageSize 200 and pages of 200, 200
     * and 57 rows it makes three requests and stops.
     */
    suspend fun syncAll(pageSize: Int = 200, onProgress: (Int) -> Unit = {}): Int {
        var skip = 0; var total = 0
        while (true) {
            val page = fetchPage(skip, pageSize)
            val fetched = lastRawCount
            for (v in page) varianceStore.upsert(v)
            // Skip advances by raw rows, not parsed ones, so dropped entries are not fetched
            // again.
            total += page.size; skip += fetched
            onProgress(total)
            if (fetched < pageSize) break
        }
        return total
    }

    private suspend fun fetchPage(skip: Int, top: Int): List<Variance> {
        // Resetting first makes an empty body or a non-array response count as zero rows, which
        // ends the loop.
        lastRawCount = 0
        val q = "\$top=$top&\$skip=$skip&\$orderby=Name"
        val url = "$base/api/variances?$q"
        val req = Request.Builder().url(url)
            .header("Authorization", "Bearer $token")
            .header("Accept", "application/json")
            .get()
            .build()
        return withContext(Dispatchers.IO) {
            http.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) error("Variance sync failed: HTTP ${resp.code}")
                val body = resp.body?.string() ?: return@withContext emptyList()
                val root = mapper.readTree(body)
                // Accept either an OData envelope ({"value": [...]}) or a bare array.
                val arr = ci(root, "value").takeIf { it.isArray }
                    ?: if (root.isArray) root else return@withContext emptyList()
                lastRawCount = arr.size()
                // A missing or malformed varianceId makes UUID.fromString throw, which drops that
                // entry; other absent fields fall back to defaults.
                arr.mapNotNull { runCatching { it.toVariance() }.getOrNull() }
            }
        }
    }

    private fun JsonNode.toVariance(): Variance = Variance(
        varianceId = UUID.fromString(ci(this, "varianceId").asText()),
        name = ci(this, "name").asText(""),
        code = ci(this, "code").asText(""),
        isDiscontinued = ci(this, "isDiscontinued").asBoolean(false),
        sortOrder = ci(this, "sortOrder").asInt(0),
    )

    // Case-insensitive field lookup; returns MissingNode when the field is absent.
    private fun ci(node: JsonNode, field: String): JsonNode {
        val it = node.fields()
        // If keys differ only in case, the first one wins.
        while (it.hasNext()) { val e = it.next(); if (e.key.equals(field, ignoreCase = true)) return e.value }
        return MissingNode.getInstance()
    }
}
