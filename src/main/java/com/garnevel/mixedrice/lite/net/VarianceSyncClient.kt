/*
 * Downloads variance records page by page from a JSON HTTP endpoint and upserts each one into the
 * store. syncAll loops over fetchPage, which sends an authenticated GET with top, skip and Name
 * ordering, parses the reply and maps each element through toVariance. Field names are matched
 * without regard to case. fetchPage stores the raw element count in lastPageRawCount, and syncAll
 * reads it right after each call to advance skip and to detect the last page.
 */
package com.garnevel.mixedrice.lite.net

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
    // Pages through all variances, upserting each page, until a short page arrives;
    // returns the number of variances stored.
    suspend fun syncAll(
        pageSize: Int = 200,
        onProgress: (Int) -> Unit = {}
    ): Int {
        var skip = 0
        var total = 0
        while (true) {
            val page = fetchPage(skip, pageSize)
            page.forEach { varianceStore.upsert(it) }
            total += page.size
            // Skip grows by the raw count, not the decoded count, so records that fail to decode
            // are passed over rather than fetched again; for example, 200 returned with 3 bad
            // still moves skip by 200.
            skip += lastPageRawCount
            onProgress(total)
            // A page shorter than pageSize ends the loop; an empty body or a missing array leaves
            // the count at 0, which also ends it.
            if (lastPageRawCount < pageSize) break
        }
        return total
    }

    private suspend fun fetchPage(skip: Int, top: Int): List<Variance> = withContext(Dispatchers.IO) {
        // Reset first so the early returns below report zero records.
        lastPageRawCount = 0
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
            val rootRaw = mapper.readTree(body)
            // Accepts an object holding a value array, or a bare array; any other shape gives an
            // empty page.
            val root = ci(rootRaw, "value").let { if (it.isArray) it else if (rootRaw.isArray) rootRaw else return@withContext emptyList() }
            lastPageRawCount = root.size()
            // Elements whose conversion throws, such as a varianceId that is not a UUID, are left
            // out of the result.
            root.mapNotNull { n -> runCatching { toVariance(n) }.getOrNull() }
        }
    }

    private fun toVariance(n: JsonNode): Variance = Variance(
        UUID.fromString(ci(n, "varianceId").asText()),
        ci(n, "name").asText(""),
        ci(n, "code").asText(""),
        ci(n, "isDiscontinued").asBoolean(false),
        ci(n, "sortOrder").asInt(0)
    )

    // Case-insensitive field lookup; returns MissingNode when absent.
    private fun ci(node: JsonNode, field: String): JsonNode {
        val fields = node.fields()
        while (fields.hasNext()) {
            val entry = fields.next()
            // The first key that matches, ignoring case, wins.
            if (entry.key.equals(field, ignoreCase = true)) return entry.value
        }
        return MissingNode.getInstance()
    }

    private val base = baseUrl.trimEnd('/')
    private val mapper = ObjectMapper()

    // Number of records the server returned in the last page, decoded or not.
    @Volatile private var lastPageRawCount = 0
}
