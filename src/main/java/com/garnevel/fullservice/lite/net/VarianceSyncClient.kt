/*
 * Pulls every variance from a paged JSON endpoint and upserts each into the local store. syncAll
 * drives the loop, and fetchPage issues one authorized GET per page on the IO dispatcher.
 * fetchPage records the page's raw row count in lastPageRowCount, which syncAll reads to advance
 * the offset and to decide when to stop.
 */
package com.garnevel.fullservice.lite.net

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
 * Pages through the variances endpoint and upserts each row so we know
 * human-friendly variance names.
 */
class VarianceSyncClient(
    baseUrl: String,
    private val token: String,
    private val varianceStore: VarianceStore,
    private val http: OkHttpClient = OkHttpClient()
) {
    private val base = baseUrl.trimEnd('/')
    private val mapper = ObjectMapper()
    /**
     * This is the raw array length of the latest page, including rows that failed to parse.
     * syncAll reads it right after fetchPage writes it, so calls must not overlap on one instance.
     */
    private var lastPageRowCount = 0

    suspend fun syncAll(
        pageSize: Int = 200,
        onProgress: (Int) -> Unit = {}
    ): Int {
        var skip = 0
        var totalStored = 0

        while (true) {
            val page = fetchPage(skip, pageSize)
            for (v in page) varianceStore.upsert(v)

            totalStored += page.size
            // The offset advances by raw rows, not stored rows. For example, a 200-row page with 3
            // malformed rows adds 197 to the total but 200 to skip.
            skip += lastPageRowCount
            onProgress(totalStored)

            // A short page ends the loop. An empty body or a non-array response leaves the count
            // at 0, which also stops it.
            if (lastPageRowCount < pageSize) break
        }
        return totalStored
    }

    private suspend fun fetchPage(skip: Int, top: Int): List<Variance> = withContext(Dispatchers.IO) {
        lastPageRowCount = 0
        val url = "$base/api/variances?\$top=$top&\$skip=$skip&\$orderby=Name"
        val reqBuilder = Request.Builder()
            .url(url)
            .header("Authorization", "Bearer $token")
            .header("Accept", "application/json")
            .get()
        val req = reqBuilder.build()

        http.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) error("Variance sync failed: HTTP ${resp.code}")
            val body = resp.body?.string() ?: return@withContext emptyList()
            val root = mapper.readTree(body)
            // The response may be an object wrapping the rows in "value" or a bare array. On an
            // array, the field lookup yields MissingNode, so the second branch applies.
            val arr = root.getFieldIgnoreCase("value").takeIf { it.isArray }
                ?: root.takeIf { it.isArray }
                ?: return@withContext emptyList()
            lastPageRowCount = arr.size()
            return@withContext arr.mapNotNull { n ->
                runCatching { n.toVariance() }.getOrNull()
            }
        }
    }

    private fun JsonNode.toVariance(): Variance {
        // A missing or malformed id makes UUID.fromString throw, and runCatching then drops the
        // row.
        val id = UUID.fromString(getFieldIgnoreCase("varianceId").asText())
        val name = getFieldIgnoreCase("name").asText("")
        val code = getFieldIgnoreCase("code").asText("")
        val isDiscontinued = getFieldIgnoreCase("isDiscontinued").asBoolean(false)
        val sortOrder = getFieldIgnoreCase("sortOrder").asInt(0)

        return Variance(
            varianceId = id,
            name = name,
            code = code,
            isDiscontinued = isDiscontinued,
            sortOrder = sortOrder
        )
    }

    private fun JsonNode.getFieldIgnoreCase(name: String): JsonNode {
        // The scan returns the first key that matches ignoring case, or MissingNode, so callers
        // can chain defaulted asText or asInt without null checks.
        return fields().asSequence()
            .firstOrNull { it.key.equals(name, ignoreCase = true) }
            ?.value
            ?: MissingNode.getInstance()
    }
}
