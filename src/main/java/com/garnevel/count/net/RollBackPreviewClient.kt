/*
 * Sends a product count to the roll-back preview service over HTTP, either one product per call or
 * many in one batch, and turns the JSON reply into RollBackPreview values. Both calls build a JSON
 * body, post it with a bearer token on the IO dispatcher and check the HTTP status and a "success"
 * flag. Only then do they read the fields, using the private JsonNode helpers at the end of the
 * class. Those helpers make lookups case-insensitive and replace absent or malformed values with
 * zero or null. Both calls use one shared ObjectMapper.
 */
package com.garnevel.count.net

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.MissingNode
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.math.BigDecimal
import java.time.LocalDate
import java.time.OffsetDateTime
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Best-effort client for the online roll-back preview endpoint. Returns `null`
 * on any network/auth/parse failure; the caller decides how to fall back.
 *
 * Posts `{productId, storeId?, closingDate, countedAt, physicalCount}` to
 * `/api/terminal-inventory/rollback-preview` and reads `{countedUnit,
 * movedIn, movedOut, latestSubmittedClose}` (field names matched
 * case-insensitively).
 */
class RollBackPreviewClient(
    baseUrl: String,
    private val token: String,
    private val http: OkHttpClient = OkHttpClient(),
) {
    /**
     * Trailing slashes are removed so that a base such as "host/" still joins the endpoint path
     * with a single slash.
     */
    private val base = baseUrl.trimEnd('/')
    private val mapper = ObjectMapper()

    /**
     * Runs on Dispatchers.IO because OkHttp's execute() blocks the calling thread until the
     * response arrives.
     */
    suspend fun preview(
        productId: UUID,
        storeId: UUID?,
        closingDate: LocalDate,
        countedAt: OffsetDateTime,
        physicalCount: BigDecimal,
    ): RollBackPreview? = withContext(Dispatchers.IO) {
        val body = mapper.createObjectNode().apply {
            put("productId", productId.toString())
            // A null storeId leaves the key out of the body instead of sending a JSON null.
            if (storeId != null) put("storeId", storeId.toString())
            put("closingDate", closingDate.toString())
            put("countedAt", countedAt.toString())
            // The value is written as a JSON number, not a string.
            put("physicalCount", physicalCount)
        }
        val request = Request.Builder()
            .url("$base/api/terminal-inventory/rollback-preview")
            .header("Authorization", "Bearer $token")
            .header("Accept", "application/json")
            .post(body.toString().toRequestBody("application/json".toMediaType()))
            .build()
        try {
            // use is inline, so the early return@withContext exits still close the response.
            http.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@withContext null
                val text = response.body?.string()
                val root = mapper.readTree(text ?: "")
                // A missing or non-boolean "success" reads as false, so a 2xx reply without an
                // explicit success flag still gives null.
                if (!root.findFieldIgnoreCase("success").asBoolean(false)) return@withContext null
                // Absent or unparseable quantities become zero, so a reply of only
                // {"success":true} gives zeros and a null close date.
                RollBackPreview(
                    countedUnit = root.findFieldIgnoreCase("countedUnit").decimalOr(BigDecimal.ZERO),
                    movedIn = root.findFieldIgnoreCase("movedIn").decimalOr(BigDecimal.ZERO),
                    movedOut = root.findFieldIgnoreCase("movedOut").decimalOr(BigDecimal.ZERO),
                    latestSubmittedClose = root.findFieldIgnoreCase("latestSubmittedClose").dateOrNull(),
                )
            }
        } catch (_: Throwable) {
            // Always degrade gracefully: any failure yields no preview.
            null
        }
    }

    /**
     * Batch preview: one round-trip for all rows of a roll-back. Returns
     * `productId -> RollBackPreview` for the products the server answered, or `null` if the whole
     * batch failed. Items without a parseable `productId` are skipped.
     */
    suspend fun previewBatch(
        storeId: UUID?,
        closingDate: LocalDate,
        items: List<Triple<UUID, OffsetDateTime, BigDecimal>>,
    ): Map<UUID, RollBackPreview>? = withContext(Dispatchers.IO) {
        val body = mapper.createObjectNode().apply {
            if (storeId != null) put("storeId", storeId.toString())
            put("closingDate", closingDate.toString())
            val arr = putArray("items")
            for ((productId, countedAt, physicalCount) in items) {
                arr.addObject().apply {
                    put("productId", productId.toString())
                    put("countedAt", countedAt.toString())
                    put("physicalCount", physicalCount)
                }
            }
        }
        val request = Request.Builder()
            .url("$base/api/terminal-inventory/rollback-preview/batch")
            .header("Authorization", "Bearer $token")
            .header("Accept", "application/json")
            .post(body.toString().toRequestBody("application/json".toMediaType()))
            .build()
        try {
            http.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@withContext null
                val root = mapper.readTree(response.body?.string() ?: "")
                if (!root.findFieldIgnoreCase("success").asBoolean(false)) return@withContext null
                // A missing "items" field iterates as empty, so the result is an empty map, not
                // null. toMap keeps the last entry when a productId repeats.
                root.findFieldIgnoreCase("items").mapNotNull { node ->
                    val pid = runCatching { UUID.fromString(node.findFieldIgnoreCase("productId").asText()) }.getOrNull()
                        ?: return@mapNotNull null
                    pid to RollBackPreview(
                        countedUnit = node.findFieldIgnoreCase("countedUnit").decimalOr(BigDecimal.ZERO),
                        movedIn = node.findFieldIgnoreCase("movedIn").decimalOr(BigDecimal.ZERO),
                        movedOut = node.findFieldIgnoreCase("movedOut").decimalOr(BigDecimal.ZERO),
                        latestSubmittedClose = null,
                    )
                }.toMap()
            }
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Returns the first key that matches in document order, so "Success" matches "success".
     * Non-object nodes have no fields and yield MissingNode.
     */
    private fun JsonNode.findFieldIgnoreCase(name: String): JsonNode {
        return fields().asSequence()
            .firstOrNull { it.key.equals(name, ignoreCase = true) }
            ?.value
            ?: MissingNode.getInstance()
    }

    /**
     * Explicit JSON null and missing fields both fall back. Text that is not a number, such as
     * "abc" or "true", fails to parse and also falls back, while "12.50" parses to 12.50.
     */
    private fun JsonNode.decimalOr(fallback: BigDecimal): BigDecimal {
        if (isMissingNode || isNull) return fallback
        return try {
            BigDecimal(asText("0"))
        } catch (_: Throwable) {
            fallback
        }
    }

    private fun JsonNode.dateOrNull(): LocalDate? {
        if (isMissingNode || isNull) return null
        return try {
            // Expects an ISO local date with no time part. A full timestamp string fails to parse
            // and yields null.
            LocalDate.parse(asText())
        } catch (_: Throwable) {
            null
        }
    }
}
