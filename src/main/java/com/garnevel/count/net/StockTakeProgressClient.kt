/*
 * Fetches stock-take progress for an optional store, first asking the capabilities endpoint and
 * returning null when progress is not advertised. When it is, a second request fetches the
 * progress and `parseStockTakeProgress` turns it into a `StockTakeProgress`. Parsing is lenient:
 * keys may be PascalCase or camelCase, JSON null counts as absent, and unparsable dates are
 * dropped or replaced by defaults. HTTP failures throw from `get` instead.
 */
package com.garnevel.count.net

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.garnevel.count.domain.StockTakeInProgress
import com.garnevel.count.domain.StockTakeProgress
import java.time.LocalDate
import java.time.OffsetDateTime
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * GET /api/stock-takes/counting-capabilities to tell whether this server
 * supports stock-take progress at all, then GET
 * /api/stock-takes/progress?storeId=… if it does. [fetch] returns null when
 * the server doesn't support progress — not an error.
 */
class StockTakeProgressClient(
    baseUrl: String,
    private val token: String,
    private val http: OkHttpClient = OkHttpClient(),
) {
    /**
     * Trailing slashes are trimmed so the appended paths never contain a double slash.
     */
    private val base = baseUrl.trimEnd('/')
    private val mapper = ObjectMapper()

    /**
     * Every call makes both requests in order, because the capability answer is not cached between
     * calls.
     */
    suspend fun fetch(storeId: UUID?): StockTakeProgress? {
        val capabilities = get("$base/api/stock-takes/counting-capabilities")
        if (!supportsProgress(capabilities)) return null
        val url = "$base/api/stock-takes/progress".toHttpUrl().newBuilder()
            .apply {
                // When storeId is null the parameter is left out entirely.
                if (storeId != null) addQueryParameter("storeId", storeId.toString())
            }
            .build()
            .toString()
        return parseStockTakeProgress(get(url))
    }

    /**
     * Runs the blocking call on the IO dispatcher; a non-2xx status or a missing body throws with
     * a progress-specific message.
     */
    private suspend fun get(url: String): JsonNode = withContext(Dispatchers.IO) {
        val builder = Request.Builder().url(url)
            .header("Authorization", "Bearer $token")
            .header("Accept", "application/json")
        http.newCall(builder.build()).execute().use { response ->
            if (!response.isSuccessful) {
                throw IllegalStateException("Stock take progress unavailable (HTTP ${response.code})")
            }
            val text = response.body?.string()
                ?: throw IllegalStateException("Empty stock take progress response")
            mapper.readTree(text)
        }
    }
}

/** True when the service advertises progress support. */
fun supportsProgress(capabilities: JsonNode): Boolean = capabilities.either("Progress", "progress")?.asBoolean(false) ?: false

/**
 * Never throws on odd field values, because missing or bad values fall back to defaults. The
 * exception is a non-object root, where `either` cannot find any field.
 */
fun parseStockTakeProgress(root: JsonNode): StockTakeProgress {
    // The dates are kept sorted and unparsable ones are dropped, so three entries with one bad
    // entry give two ascending dates. If From and LatestDate are absent, they default to the first
    // and last of these.
    val ip = root.either("InProgress", "inProgress")?.takeIf { it.isObject }?.let { node ->
        val dates = node.either("Dates", "dates")?.takeIf { it.isArray }
            ?.mapNotNull { it.asText(null)?.let(::parseDay) }?.sorted().orEmpty()
        // With no usable dates, inProgress is null even when Counts or Products are present.
        if (dates.isEmpty()) null else StockTakeInProgress(
            from = node.either("From", "from")?.asText(null)?.let(::parseDay) ?: dates.first(),
            latestDate = node.either("LatestDate", "latestDate")?.asText(null)?.let(::parseDay) ?: dates.last(),
            dates = dates,
            counts = node.either("Counts", "counts")?.asInt(0) ?: 0,
            products = node.either("Products", "products")?.asInt(0) ?: 0,
        )
    }
    // A missing Today falls back to the device clock. A LastSaleAt without a zone offset fails
    // `OffsetDateTime.parse` and becomes null.
    return StockTakeProgress(
        today = root.either("Today", "today")?.asText(null)?.let(::parseDay) ?: LocalDate.now(),
        inProgress = ip,
        lastSaleAt = root.either("LastSaleAt", "lastSaleAt")?.asText(null)
            ?.let { runCatching { OffsetDateTime.parse(it) }.getOrNull() },
    )
}

/** Reads the date part of an ISO date or date-time; null when it doesn't parse. */
private fun parseDay(s: String): LocalDate? = runCatching { LocalDate.parse(s.take(10)) }.getOrNull()

/** Looks a field up by its PascalCase or camelCase name, treating JSON null as absent. */
private fun JsonNode.either(pascal: String, camel: String): JsonNode? = (get(pascal) ?: get(camel))
    ?.takeIf { !it.isNull && !it.isMissingNode }
