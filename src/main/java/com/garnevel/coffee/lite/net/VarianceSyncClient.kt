/*
 * Downloads variance records from a paged HTTP endpoint and upserts each one into a VarianceStore.
 * syncAll repeatedly calls fetchPage, which requests one page with $top and $skip ordered by Name,
 * parses the JSON with case-insensitive keys and maps the rows through toVariance. fetchPage
 * reports the raw row count through the shared lastPageRowCount field, which syncAll reads after
 * each call to advance and to stop.
 */
package com.garnevel.coffee.lite.net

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

class VarianceSyncClient(
    baseUrl: String,
    private val token: String,
    private val varianceStore: VarianceStore,
    private val http: OkHttpClient = OkHttpClient()
) {
    private val base = baseUrl.trimEnd('/')
    private val mapper = ObjectMapper()
    /**
     * Raw rows in the last page, counting rows that toVariance rejected; it is reset to 0 at the
     * start of each fetch.
     */
    private var lastPageRowCount = 0

    /** Pulls all variances page by page and upserts them. Returns count upserted. */
    suspend fun syncAll(pageSize: Int = 200, onProgress: (Int) -> Unit = {}): Int {
        var skip = 0
        var total = 0

        while (true) {
            val page = fetchPage(skip, pageSize)
            for (v in page) varianceStore.upsert(v)

            total += page.size
            // Advances by raw rows, not by page.size, so rows dropped in mapping do not shift the
            // offset: for 200 rows with 3 bad, total grows by 197 but skip grows by 200.
            skip += lastPageRowCount
            onProgress(total)

            // A short page ends the loop; an empty body or a non-array payload leaves the count at
            // 0, so it also stops.
            if (lastPageRowCount < pageSize) break
        }

        return total
    }

    private suspend fun fetchPage(skip: Int, top: Int): List<Variance> = withContext(Dispatchers.IO) {
        lastPageRowCount = 0
        val url = buildString {
            append("$base/api/variances")
            append("?\$top=$top&\$skip=$skip&\$orderby=Name")
        }

        val b = Request.Builder()
            .url(url)
            .header("Authorization", "Bearer $token")
            .header("Accept", "application/json")
            .get()

        http.newCall(b.build()).execute().use { r ->
            if (!r.isSuccessful) error("Variance sync failed: HTTP ${r.code}")
            val text = r.body?.string() ?: return@withContext emptyList()
            val root = mapper.readTree(text)

            // Prefer a "value" array (any case); fall back to a bare array root.
            val value = root.getChildIgnoreCase("value")
            val items = if (value.isArray) value else if (root.isArray) root else return@withContext emptyList()
            lastPageRowCount = items.size()

            // Rows whose varianceId is missing or not a UUID make UUID.fromString throw and are
            // dropped silently.
            items.mapNotNull { n ->
                runCatching { toVariance(n) }.getOrNull()
            }
        }
    }

    private fun toVariance(n: JsonNode): Variance {
        val id = UUID.fromString(n.getChildIgnoreCase("varianceId").asText())
        val name = n.getChildIgnoreCase("name").asText("")
        val code = n.getChildIgnoreCase("code").asText("")
        val disc = n.getChildIgnoreCase("isDiscontinued").asBoolean(false)
        val sort = n.getChildIgnoreCase("sortOrder").asInt(0)

        return Variance(
            id,
            name,
            code,
            disc,
            sort
        )
    }

    /**
     * Returns the first field whose key matches case-insensitively; non-objects have no fields, so
     * MissingNode is returned.
     */
    private fun JsonNode.getChildIgnoreCase(name: String): JsonNode {
        val it = fields()
        while (it.hasNext()) {
            val e = it.next()
            if (e.key.equals(name, ignoreCase = true)) return e.value
        }
        return MissingNode.getInstance()
    }
}
