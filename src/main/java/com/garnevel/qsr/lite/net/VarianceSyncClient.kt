package com.garnevel.qsr.lite.net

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
 * Fetches variances page by page from the API and upserts them into the [VarianceStore].
 * Endpoint: GET /api/variances?$top=...&$skip=...&$orderby=Name
 */
class VarianceSyncClient(
    baseUrl: String,
    private val token: String,
    private val varianceStore: VarianceStore,
    private val http: OkHttpClient = OkHttpClient()
) {
    private val base = baseUrl.trimEnd('/')
    private val mapper = ObjectMapper()
    private var lastPageRawSize = 0

    suspend fun syncAll(pageSize: Int = 200, onProgress: (pulled: Int) -> Unit = {}): Int {
        var skip = 0
        var total = 0
        while (true) {
            val page = fetchPage(skip = skip, top = pageSize)
            page.forEach { varianceStore.upsert(it) }
            total += page.size
            // Advances by the rows the server returned, dropped ones included, which keeps the offset
            // consistent with the Name ordering.
            skip += lastPageRawSize
            onProgress(total)
            // Stops on the first short page; when the total is an exact multiple of pageSize, one
            // extra request returns an empty page. pageSize must be positive.
            if (lastPageRawSize < pageSize) break
        }
        return total
    }

    private suspend fun fetchPage(skip: Int, top: Int): List<Variance> = withContext(Dispatchers.IO) {
        lastPageRawSize = 0
        val url = "$base/api/variances?\$top=$top&\$skip=$skip&\$orderby=Name"
        val reqBuilder = Request.Builder()
            .url(url)
            .header("Authorization", "Bearer $token")
            .header("Accept", "application/json")
            .get()
        http.newCall(reqBuilder.build()).execute().use { res ->
            if (!res.isSuccessful) throw IllegalStateException("Variance sync failed: HTTP ${res.code}")
            // A response without a body counts as an empty page and ends the sync.
            val bodyStr = res.body?.string() ?: return@withContext emptyList()
            val root = mapper.readTree(bodyStr)
            // The payload is either wrapped in a "value" array or is a bare array
            val arr = root.findField("value")
            val list = if (arr.isArray) arr else if (root.isArray) root else return@withContext emptyList()
            lastPageRawSize = list.size()
            // Entries that fail to parse are skipped
            list.mapNotNull { runCatching { toVariance(it) }.getOrNull() }
        }
    }

    /**
     * A missing or malformed varianceId throws here, and the caller drops that entry. The other
     * fields fall back to defaults.
     */
    private fun toVariance(n: JsonNode): Variance = Variance(
        UUID.fromString(n.findField("varianceId").asText()),
        n.findField("name").asText(""),
        n.findField("code").asText(""),
        n.findField("isDiscontinued").asBoolean(false),
        n.findField("sortOrder").asInt(0)
    )

    /** Looks up a field by name, ignoring case; returns a MissingNode when absent. */
    private fun JsonNode.findField(name: String): JsonNode {
        val it = this.fields()
        while (it.hasNext()) {
            val e = it.next()
            if (e.key.equals(name, ignoreCase = true)) return e.value
        }
        return MissingNode.getInstance()
    }
}
