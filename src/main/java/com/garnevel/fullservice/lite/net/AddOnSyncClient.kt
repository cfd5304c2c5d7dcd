package com.garnevel.fullservice.lite.net

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.MissingNode
import com.garnevel.core.data.AddOnStore
import com.garnevel.core.model.AddOn
import com.garnevel.core.model.EMPTY_UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.math.BigDecimal
import java.util.UUID
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Pulls the add-on catalog from the server's `add-ons` collection and upserts it
 * into the local add-on store. Paging is plain `$top` / `$skip` against the collection.
 */
class AddOnSyncClient(
    baseUrl: String,
    private val token: String,
    private val addOnStore: AddOnStore,
    private val http: OkHttpClient = OkHttpClient(),
) {
    /**
     * Trimmed so the joined path never has a double slash.
     */
    private val base = baseUrl.trimEnd('/')
    private val mapper = ObjectMapper()

    /** Rows the server returned in the last page, counting rows that failed to parse. */
    private var lastPageRowCount = 0

    /** Fetches all add-ons (paged) and upserts them. Returns the number synced. */
    suspend fun syncAll(pageSize: Int = 200, onProgress: (Int) -> Unit = {}): Int {
        var total = 0
        var skip = 0
        while (true) {
            lastPageRowCount = 0
            val page = fetchPage(skip, pageSize)
            page.forEach { addOnStore.upsert(it) }
            total += page.size
            skip += lastPageRowCount
            onProgress(total)
            // A short page ends the loop. When the total is an exact multiple of pageSize, one
            // extra request returns an empty page and ends it.
            if (lastPageRowCount < pageSize) break
        }
        return total
    }

    /** GET one page of add-ons from the `add-ons` collection, ordered by name.
     *  Rows that fail to parse are skipped. */
    private suspend fun fetchPage(skip: Int, top: Int): List<AddOn> = withContext(Dispatchers.IO) {
        // The escaped dollar signs send literal $top, $skip and $orderby query options.
        val url = "$base/api/add-ons?\$top=$top&\$skip=$skip&\$orderby=Name"
        val builder = Request.Builder().url(url)
            .header("Authorization", "Bearer $token")
            .header("Accept", "application/json")
            .get()
        http.newCall(builder.build()).execute().use { response ->
            if (!response.isSuccessful) {
                // Throws and aborts the sync. Rows from earlier pages stay upserted.
                error("AddOn sync failed: HTTP ${response.code}")
            }
            // A missing body counts as an empty page, which also ends paging.
            val body = response.body?.string() ?: return@use emptyList()
            val root = mapper.readTree(body)
            // Accepts both an object wrapping rows in "value" and a bare array. An array root has
            // no fields, so the lookup misses and the root is used.
            val rows = findFieldIgnoreCase(root, "value").let { if (it.isArray) it else root }
            lastPageRowCount = if (rows.isArray) rows.size() else 0
            if (!rows.isArray) emptyList()
            else rows.mapNotNull { runCatching { toAddOn(it) }.getOrNull() }
        }
    }

    /**
     * A missing or malformed addOnId throws here, so fetchPage drops the row. A bad taxId falls
     * back to EMPTY_UUID instead.
     */
    private fun toAddOn(n: JsonNode): AddOn = AddOn(
        addOnId = UUID.fromString(findFieldIgnoreCase(n, "addOnId").asText()),
        isDiscontinued = findFieldIgnoreCase(n, "isDiscontinued").asBoolean(false),
        name = findFieldIgnoreCase(n, "name").asText(""),
        code = findFieldIgnoreCase(n, "code").asText(""),
        selling = decimalOrNull(findFieldIgnoreCase(n, "selling")),
        description = textOrNull(findFieldIgnoreCase(n, "description")),
        taxCode = textOrNull(findFieldIgnoreCase(n, "taxCode")),
        taxId = uuidOr(findFieldIgnoreCase(n, "taxId"), EMPTY_UUID),
    )

    /** Case-insensitive field lookup; returns a MissingNode if the field is absent. */
    private fun findFieldIgnoreCase(node: JsonNode, field: String): JsonNode {
        val fields = node.fields()
        while (fields.hasNext()) {
            val entry = fields.next()
            // If keys differ only by case, the first one in document order wins.
            if (entry.key.equals(field, ignoreCase = true)) return entry.value
        }
        return MissingNode.getInstance()
    }

    private fun textOrNull(n: JsonNode): String? = if (n.isMissingNode || n.isNull) null else n.asText()
    private fun decimalOrNull(n: JsonNode): BigDecimal? =
        if (n.isMissingNode || n.isNull) null else runCatching { BigDecimal(n.asText("0")) }.getOrNull()
    private fun uuidOr(n: JsonNode, default: UUID): UUID =
        if (n.isMissingNode || n.isNull) default else runCatching { UUID.fromString(n.asText()) }.getOrDefault(default)
}
