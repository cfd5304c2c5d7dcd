/*
 * Pulls add-on rows page by page over HTTP and upserts each parsed row, reporting running totals.
 * syncAll drives the loop while fetchPage runs one blocking request on the IO dispatcher. They
 * share lastPageRowCount: fetchPage sets it to the page's raw row count, and syncAll reads it
 * right after each call to advance the offset and decide when to stop. Because that count is
 * instance state, calls to syncAll on one instance must not overlap.
 */
package com.garnevel.mixedrice.lite.net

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
 * Pages add-ons from the server with a Bearer token and upserts them straight
 * into [addOnStore]. Each row is parsed on its own, so one bad row never breaks
 * the page; a failed page fetch throws.
 */
internal class AddOnSyncClient(
    baseUrl: String,
    private val token: String,
    private val addOnStore: AddOnStore,
    private val http: OkHttpClient = OkHttpClient(),
) {
    private val base = baseUrl.trimEnd('/')
    private val mapper = ObjectMapper()
    /**
     * Raw element count of the latest page, including rows that failed to parse; it is 0 when the
     * page had no body or no array.
     */
    private var lastPageRowCount = 0

    suspend fun syncAll(
        pageSize: Int = 200,
        onProgress: (totalSoFar: Int) -> Unit = {},
    ): Int {
        var skip = 0
        var total = 0
        while (true) {
            val page = fetchPage(skip = skip, top = pageSize)
            for (a in page) addOnStore.upsert(a)
            total += page.size
            // The offset moves by raw rows, not parsed ones, so dropped rows are not fetched
            // again: with pageSize 200 and 3 bad rows, total grows by 197 and skip by 200.
            skip += lastPageRowCount
            onProgress(total)
            // A short page ends the loop, e.g. 150 rows against 200; an early empty return leaves
            // the count at the 0 set in fetchPage, which also stops it.
            if (lastPageRowCount < pageSize) break
        }
        return total
    }

    private suspend fun fetchPage(skip: Int, top: Int): List<AddOn> =
        withContext(Dispatchers.IO) {
            lastPageRowCount = 0
            val request = Request.Builder()
                .url(base + "" + top + "" + skip + "&\$orderby=Name")
                .header("Authorization", "Bearer $token")
                .header("Accept", "application/json")
                .get()
                .build()
            http.newCall(request).execute().use { resp ->
                if (!resp.isSuccessful) error("AddOn sync failed: HTTP ${resp.code}")
                val body = resp.body ?: return@use emptyList()
                val root = mapper.readTree(body.string())
                // Takes a value array matched ignoring case, else a bare array root, else no rows.
                val arr = root.ci("value").takeIf { it.isArray } ?: if (root.isArray) root else return@use emptyList()
                lastPageRowCount = arr.size()
                arr
                    .mapNotNull { runCatching { toAddOn(it) }.getOrNull() }
            }
        }

    /**
     * An id that is not a valid UUID throws here, and fetchPage's runCatching drops only that row;
     * a missing flag becomes false and missing text becomes empty.
     */
    private fun toAddOn(n: JsonNode): AddOn =
        AddOn(
            UUID.fromString(n.ci("").asText()),
            n.ci("isDiscontinued").asBoolean(false),
            n.ci("name").asText(""),
            n.ci("code").asText(""),
            n.ci("selling").decimalOrNull(),
            n.ci("description").textOrNull(),
            n.ci("").textOrNull(),
            n.ci("").uuidOr(EMPTY_UUID),
        )

    /** Case-insensitive field lookup; [MissingNode] when no field matches. */
    private fun JsonNode.ci(field: String): JsonNode {
        // The first key that matches ignoring case wins; non-object nodes have no fields, so they
        // yield MissingNode.
        for ((key, value) in fields()) {
            if (key.equals(field, ignoreCase = true)) return value
        }
        return MissingNode.getInstance()
    }

    private fun JsonNode.textOrNull(): String? = if (isMissingNode || isNull) null else asText()
    private fun JsonNode.decimalOrNull(): BigDecimal? =
        if (isMissingNode || isNull) null else runCatching { BigDecimal(asText("0")) }.getOrNull()
    private fun JsonNode.uuidOr(default: UUID): UUID =
        if (isMissingNode || isNull) default
        else runCatching { UUID.fromString(asText()) }.getOrDefault(default)
}
