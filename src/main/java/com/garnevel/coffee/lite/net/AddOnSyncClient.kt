/*
 * Pulls add-ons from the paged /api/add-ons endpoint with a bearer token and writes each parsed
 * row into the store. syncAll loops over fetchPage, which runs the blocking request on the IO
 * dispatcher, finds the row array and maps each row through toAddOn using the case-insensitive
 * field helpers. fetchPage leaves the raw row count in lastPageRowCount, which syncAll reads right
 * after each call to advance the offset and decide when to stop, so calls on one instance must not
 * overlap.
 */
package com.garnevel.coffee.lite.net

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

/**
 * Client (fetch only) for AddOns from the API; fetched AddOns are written to the [AddOnStore].
 */
class AddOnSyncClient(
    baseUrl: String,
    private val token: String,
    private val addOnStore: AddOnStore,
    private val http: OkHttpClient = OkHttpClient()
) {
    /**
     * Trailing slashes are trimmed so appending "/api/..." never yields a double slash.
     */
    private val base = baseUrl.trimEnd('/')
    private val mapper = ObjectMapper()

    /** Rows the server returned in the last page, counting rows that failed to parse. */
    private var lastPageRowCount = 0

    /**
     * Syncs all AddOns (paginated fetch) into the store.
     */
    suspend fun syncAll(pageSize: Int = 200, onProgress: (Int) -> Unit = {}): Int {
        var skip = 0
        var total = 0
        while (true) {
            val page = fetchPage(skip, pageSize)
            page.forEach { addOnStore.upsert(it) }
            // The total counts rows that parsed and were stored, which can be fewer than the rows
            // fetched.
            total += page.size
            // The offset advances by raw rows, not parsed ones, so bad rows are skipped rather
            // than refetched: with pageSize 200, a full page with 3 bad rows adds 197 to total and
            // 200 to skip.
            skip += lastPageRowCount
            onProgress(total)
            // A short page ends the loop, so a following page of 50 rows stops the sync; an HTTP
            // error throws from fetchPage and stops it part-way, with earlier pages already
            // stored.
            if (lastPageRowCount < pageSize) break
        }
        return total
    }

    /**
     * Returns one page's parsed rows, or an empty list when the body is missing or holds no array;
     * a non-2xx status throws IllegalStateException.
     */
    private suspend fun fetchPage(skip: Int, top: Int): List<AddOn> = withContext(Dispatchers.IO) {
        // Reset first so an early empty return leaves 0, which makes syncAll stop.
        lastPageRowCount = 0
        val url = base + "/api/add-ons?\$top=" + top + "&\$skip=" + skip + "&\$orderby=Name"
        val req = Request.Builder()
            .url(url)
            .header("Authorization", "Bearer $token")
            .header("Accept", "application/json")
            .get()
            .build()

        http.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) error("AddOn sync failed: HTTP ${resp.code}")
            val body = resp.body?.string() ?: return@withContext emptyList()
            val root = mapper.readTree(body)

            // 1) OData: { "value": [...] }
            val dataNode = findFieldIgnoreCase(root, "value").let { if (it.isArray) it else root }
            // 2) doğrudan dizi yanıt
            val arr = when {
                dataNode.isArray -> dataNode
                root.isArray    -> root
                else            -> return@withContext emptyList()
            }
            // Counts every row, including those toAddOn rejects below.
            lastPageRowCount = arr.size()

            // A row that throws while mapping, such as one with a missing or malformed addOnId, is
            // dropped.
            arr.mapNotNull { n -> runCatching { toAddOn(n) }.getOrNull() }
        }
    }

    private fun toAddOn(n: JsonNode): AddOn {
        // No default here: a missing addOnId gives empty text, fromString throws, and the row is
        // skipped.
        val id = UUID.fromString(findFieldIgnoreCase(n, "addOnId").asText())
        val isDiscontinued = findFieldIgnoreCase(n, "isDiscontinued").asBoolean(false)
        val name = findFieldIgnoreCase(n, "name").asText("")
        val code = findFieldIgnoreCase(n, "code").asText("")
        val selling = decimalOrNull(findFieldIgnoreCase(n, "selling"))
        val description = textOrNull(findFieldIgnoreCase(n, "description"))
        val reportingGroupId = textOrNull(findFieldIgnoreCase(n, "taxCode"))
        val orderCode = uuidOr(findFieldIgnoreCase(n, "taxId"), EMPTY_UUID)

        return AddOn(
            addOnId = id,
            isDiscontinued = isDiscontinued,
            name = name,
            code = code,
            selling = selling,
            description = description,
            taxCode = reportingGroupId,
            taxId = orderCode
        )
    }

    /**
     * Returns the first field whose name matches ignoring case, or MissingNode so callers can
     * chain asText or asBoolean defaults without null checks.
     */
    private fun findFieldIgnoreCase(node: JsonNode, field: String): JsonNode {
        var result: JsonNode? = null
        node.fields().forEach { (key, value) ->
            if (result == null && key.equals(field, ignoreCase = true)) {
                result = value
            }
        }
        return result ?: MissingNode.getInstance()
    }

    private fun textOrNull(node: JsonNode): String? =
        if (node.isMissingNode || node.isNull) null else node.asText()

    private fun decimalOrNull(node: JsonNode): BigDecimal? {
        if (node.isMissingNode || node.isNull) return null
        // Text that is not a valid decimal yields null instead of failing the row.
        return runCatching { BigDecimal(node.asText("0")) }.getOrNull()
    }

    private fun uuidOr(node: JsonNode, default: UUID): UUID {
        if (node.isMissingNode || node.isNull) return default
        // An invalid UUID falls back to default, so this field never rejects a row.
        return runCatching { UUID.fromString(node.asText()) }.getOrElse { default }
    }
}
