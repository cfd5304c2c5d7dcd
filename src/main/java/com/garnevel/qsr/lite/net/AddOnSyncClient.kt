/*
 * Downloads add-ons from a paged JSON HTTP endpoint and upserts each one into an AddOnStore.
 * syncAll loops over pages, calling fetchPage with a growing skip value. fetchPage stores the raw
 * item count of each page in lastRawPageSize, and syncAll reads that count to decide whether
 * another page follows. Because of this shared field, calls on one instance must not overlap.
 * Extension helpers match JSON keys ignoring case and fall back to defaults when fields are
 * missing or malformed.
 */
package com.garnevel.qsr.lite.net

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.MissingNode
import com.garnevel.core.data.AddOnStore
import com.garnevel.core.model.AddOn
import com.garnevel.core.model.EMPTY_UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.math.BigDecimal
import java.util.UUID

class AddOnSyncClient(
    baseUrl: String,
    private val token: String,
    private val addOnStore: AddOnStore,
    private val http: OkHttpClient = OkHttpClient()
) {
    private val base = baseUrl.trimEnd('/')
    private val mapper = ObjectMapper()
    /**
     * Raw element count of the last page, counted before unconvertible items are dropped; it is 0
     * when the body is empty or holds no array.
     */
    private var lastRawPageSize = 0

    /** Pulls all add-ons into the local store; returns count synced. */
    suspend fun syncAll(pageSize: Int = 200, onProgress: (Int) -> Unit = {}): Int {
        var skip = 0
        var total = 0
        while (true) {
            val page = fetchPage(skip, pageSize)
            page.forEach { addOnStore.upsert(it) }
            total += page.size
            onProgress(total)
            // Paging uses the raw count rather than page.size, so dropped rows do not end paging
            // early; with pageSize 200 and 200 raw items of which 3 are bad, total grows by 197,
            // skip grows by 200, and the loop continues.
            if (lastRawPageSize < pageSize) break
            skip += lastRawPageSize
        }
        return total
    }

    private suspend fun fetchPage(skip: Int, top: Int): List<AddOn> = withContext(Dispatchers.IO) {
        // Reset first so that an empty body or a non-array response reads as 0 and stops syncAll's
        // loop.
        lastRawPageSize = 0
        val url = "$base/api/add-ons?\$top=$top&\$skip=$skip&\$orderby=Name"
        val builder = Request.Builder()
            .url(url)
            .header("Authorization", "Bearer $token")
            .header("Accept", "application/json")
            .get()
        http.newCall(builder.build()).execute().use { resp ->
            if (!resp.isSuccessful) throw IllegalStateException("AddOn sync failed: HTTP ${resp.code}")
            val text = resp.body?.string() ?: return@withContext emptyList()
            val root = mapper.readTree(text)
            // Accepts either an object that wraps the list under "value" (in any case) or a bare
            // top-level array.
            val arr = root.childIgnoreCase("value").takeIf { it.isArray } ?: if (root.isArray) root else return@withContext emptyList()
            lastRawPageSize = arr.size()
            // Items whose conversion throws, for example when UUID.fromString rejects addOnId, are
            // skipped silently.
            arr.mapNotNull { runCatching { it.toAddOn() }.getOrNull() }
        }
    }

    /**
     * Only addOnId must parse; other fields fall back to false, "", null or EMPTY_UUID.
     */
    private fun JsonNode.toAddOn(): AddOn = AddOn(
        addOnId = UUID.fromString(childIgnoreCase("addOnId").asText()),
        isDiscontinued = childIgnoreCase("isDiscontinued").asBoolean(false),
        name = childIgnoreCase("name").asText(""),
        code = childIgnoreCase("code").asText(""),
        selling = childIgnoreCase("selling").decimalOrNull(),
        description = childIgnoreCase("description").textOrNull(),
        taxCode = childIgnoreCase("taxCode").textOrNull(),
        taxId = childIgnoreCase("taxId").uuidOr(EMPTY_UUID)
    )

    /**
     * Scans the fields in order and returns the first key that matches ignoring case; returns
     * MissingNode when nothing matches.
     */
    private fun JsonNode.childIgnoreCase(field: String): JsonNode {
        val it = fields()
        while (it.hasNext()) {
            val e = it.next()
            if (e.key.equals(field, ignoreCase = true)) return e.value
        }
        return MissingNode.getInstance()
    }
    private fun JsonNode.textOrNull(): String? = if (isMissingNode || isNull) null else asText()
    private fun JsonNode.decimalOrNull(): BigDecimal? =
        if (isMissingNode || isNull) null else runCatching { BigDecimal(asText("0")) }.getOrNull()
    private fun JsonNode.uuidOr(fallback: UUID): UUID =
        if (isMissingNode || isNull) fallback else runCatching { UUID.fromString(asText()) }.getOrDefault(fallback)
}
