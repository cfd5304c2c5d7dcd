/*
 * Pages add-ons down from the server and upserts every row that maps into the add-on store.
 * syncAll drives the loop, and fetchPage issues one authorized GET per page, recording the raw row
 * count in lastPageRowCount. The JsonNode helpers look up fields by name, ignoring case. Because
 * that counter is shared, pages must be fetched one at a time.
 */
package com.garnevel.retail.lite.net

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.MissingNode
import com.garnevel.core.data.AddOnStore
import com.garnevel.core.model.AddOn
import com.garnevel.core.model.EMPTY_UUID
import java.math.BigDecimal
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

class AddOnSyncClient(
    baseUrl: String,
    private val token: String,
    private val addOnStore: AddOnStore,
    private val http: OkHttpClient = OkHttpClient(),
) {
    private val base = baseUrl.trimEnd('/')
    private val mapper = ObjectMapper()

    /** Number of rows the server sent in the last page, counting rows that failed to map. */
    private var lastPageRowCount = 0

    /**
     * Skip advances by raw rows, not mapped ones, so bad rows are never fetched again. With
     * pageSize 200, a page of 200 rows holding 3 bad ones adds 197 to total and 200 to skip, and
     * the loop goes on; a page of 150 rows ends it.
     */
    suspend fun syncAll(pageSize: Int = 200, onProgress: (Int) -> Unit = {}): Int {
        var skip = 0
        var total = 0
        while (true) {
            val batch = fetchPage(skip, pageSize)
            batch.forEach { addOnStore.upsert(it) }
            total += batch.size
            skip += lastPageRowCount
            onProgress(total)
            if (lastPageRowCount < pageSize) break
        }
        return total
    }

    private suspend fun fetchPage(skip: Int, top: Int): List<AddOn> = withContext(Dispatchers.IO) {
        // Resetting first means an empty or unrecognized response leaves the count at 0, which
        // stops syncAll.
        lastPageRowCount = 0
        val url = "$base/api/add-ons?\$top=$top&\$skip=$skip&\$orderby=Name"
        val request = Request.Builder()
            .url(url)
            .header("Authorization", "Bearer $token")
            .header("Accept", "application/json")
            .get()
        http.newCall(request.build()).execute().use { res ->
            if (!res.isSuccessful) error("AddOn sync failed: HTTP ${res.code}")
            val body = res.body?.string() ?: return@use emptyList()
            val root = mapper.readTree(body)
            // Takes either a "value" array inside an object or a bare top-level array.
            val arr = root.ci("value").takeIf { it.isArray } ?: root.takeIf { it.isArray } ?: return@use emptyList()
            lastPageRowCount = arr.size()
            // A row whose addOnId is not a valid UUID throws in toAddOn and is dropped here.
            arr.mapNotNull { runCatching { it.toAddOn() }.getOrNull() }
        }
    }

    private fun JsonNode.toAddOn(): AddOn = AddOn(
        UUID.fromString(ci("addOnId").asText()),
        ci("isDiscontinued").asBoolean(false),
        ci("name").asText(""),
        ci("code").asText(""),
        ci("selling").decimalOrNull(),
        ci("description").textOrNull(),
        ci("taxCode").textOrNull(),
        ci("taxId").uuidOr(EMPTY_UUID),
    )

    /** Looks up a field by name, ignoring case; missing fields yield a MissingNode. */
    private fun JsonNode.ci(field: String): JsonNode {
        val it = fields()
        while (it.hasNext()) {
            val entry = it.next()
            if (entry.key.equals(field, ignoreCase = true)) return entry.value
        }
        return MissingNode.getInstance()
    }

    private fun JsonNode.textOrNull() = if (isMissingNode || isNull) null else asText()
    /**
     * An unparseable selling value becomes null instead of failing the row.
     */
    private fun JsonNode.decimalOrNull(): BigDecimal? = if (isMissingNode || isNull) null else runCatching { BigDecimal(asText("0")) }.getOrNull()
    private fun JsonNode.uuidOr(fallback: UUID): UUID = if (isMissingNode || isNull) fallback else runCatching { UUID.fromString(asText()) }.getOrDefault(fallback)
}
