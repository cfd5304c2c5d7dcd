/*
 * Loads the watched dishes for one store from the kitchen-stock HTTP endpoint and turns the JSON
 * reply into WatchedDish values. fetch builds an authenticated GET, runs it on the IO dispatcher
 * and hands the body to parse. parse first requires a true success flag, then reads each dish and
 * its uses through the tolerant field helpers at the bottom. Entries missing a required value are
 * dropped rather than failing the whole reply.
 */
package com.garnevel.core.provisioning.kitchenstock

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.MissingNode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.IOException
import java.math.BigDecimal
import java.util.UUID

class WatchedStockClient(
    baseUrl: String,
    private val token: String,
    private val http: OkHttpClient = OkHttpClient(),
) {
    private val base = baseUrl.trimEnd('/')
    private val mapper = ObjectMapper()

    suspend fun fetch(storeId: UUID): List<WatchedDish> = withContext(Dispatchers.IO) {
        val url = "$base/api/kitchen-stock/watched".toHttpUrl().newBuilder()
            .addQueryParameter("storeId", storeId.toString())
            .build()
        val req = Request.Builder().url(url)
            .header("Authorization", "Bearer $token")
            .header("Accept", "application/json")
            .get()

        http.newCall(req.build()).execute().use { resp ->
            val body = resp.body?.string().orEmpty()
            if (!resp.isSuccessful)
                // The status check comes after reading the body, so only a 2xx reply reaches
                // parse; any other code becomes an IOException carrying that code.
                throw IOException("Kitchen stock failed: HTTP ${resp.code}")
            parse(body)
        }
    }

    internal fun parse(json: String): List<WatchedDish> {
        val root = mapper.readTree(json)
        // A missing or non-boolean success field counts as false, so the call fails.
        if (!root.f("success").asBoolean(false))
            throw IOException("Kitchen stock failed: ${root.f("error").asText("")}")

        // If dishes is absent, iterating the MissingNode yields nothing and the result is an empty
        // list. A dish is skipped when productId is not a valid UUID or ingredientLeft or left
        // cannot be read as a decimal.
        return root.f("dishes").mapNotNull { d ->
            val productId = d.f("productId").uuidOrNull() ?: return@mapNotNull null
            // Zero, negative or unreadable values fall back to 1. For example, -2 becomes 1, while
            // "0.5" stays 0.5.
            val perPortion = d.f("perPortion").decimalOrNull()
                ?.takeIf { it.signum() > 0 } ?: BigDecimal.ONE
            val ingredientLeft = d.f("ingredientLeft").decimalOrNull()
                ?: return@mapNotNull null
            val productName = d.f("name").asText("")
            val sellableLeft = d.f("left").decimalOrNull() ?: return@mapNotNull null

            WatchedDish(
                productId = productId,
                name = productName,
                left = sellableLeft,
                ingredientId = d.f("ingredientId").asText(""),
                ingredientName = d.f("ingredientName").asText(""),
                ingredientLeft = ingredientLeft,
                perPortion = perPortion,
                low = d.f("low").asBoolean(false),
                byPiece = d.f("byPiece").asBoolean(false),
                uses = d.f("uses").mapNotNull { u ->
                    val ingredientId = u.f("ingredientId").asText("")
                        .takeIf { it.isNotEmpty() } ?: return@mapNotNull null
                    // A use is kept only with a non-empty ingredientId and a readable
                    // ingredientLeft.
                    WatchedUse(
                        ingredientId = ingredientId,
                        ingredientName = u.f("ingredientName").asText(""),
                        ingredientLeft = u.f("ingredientLeft").decimalOrNull()
                            ?: return@mapNotNull null,
                        perPortion = u.f("perPortion").decimalOrNull()
                            ?.takeIf { it.signum() > 0 } ?: BigDecimal.ONE,
                        byPiece = u.f("byPiece").asBoolean(false),
                    )
                },
            )
        }
    }

    // Field lookup: exact name first, then case-insensitive; MissingNode if absent.
    private fun JsonNode.f(name: String): JsonNode =
        get(name) ?: run {
            // The return leaves f itself, so when several keys differ only in case, the first in
            // field order wins.
            this.fieldNames().forEach { k -> if (k.equals(name, ignoreCase = true)) return get(k) }
            MissingNode.getInstance()
        }

    private fun JsonNode.uuidOrNull(): UUID? =
        runCatching { UUID.fromString(asText("")) }.getOrNull()

    private fun JsonNode.decimalOrNull(): BigDecimal? = when {
        isNumber -> decimalValue()
        // Numeric text such as "12.5" is accepted, while "abc" gives null.
        isTextual -> asText().toBigDecimalOrNull()
        else -> null
    }
}
