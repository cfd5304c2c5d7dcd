/*
 * Fetches coupons, loyalty programs, promotions and return policies from the server over HTTP.
 * Each public fetch method hands the generic fetch an entity-set name and a decoder lambda. fetch
 * runs the blocking OkHttp call on the IO dispatcher, parses the body into a Jackson tree, and
 * feeds each array element back to the decoder as a JSON string. The instance keeps no state
 * between calls beyond the trimmed base URL and the shared mapper.
 */
package com.garnevel.core.sync

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.garnevel.core.data.PromotionsSyncSource
import com.garnevel.core.model.Coupon
import com.garnevel.core.model.LoyaltyProgram
import com.garnevel.core.model.Promotion
import com.garnevel.core.model.ReturnPolicy
import com.garnevel.core.wire.JsonCodec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Pulls coupons / loyalty programs / promotions / return policies from the OData entity sets
 * (GET `{base}/api/coupons` etc.), decoding each `value` row into the model. Rows that fail to
 * decode are skipped.
 *
 * A non-success HTTP status surfaces as an exception.
 */
class ODataPromotionsSyncSource(
    baseUrl: String,
    private val token: String,
    private val http: OkHttpClient = OkHttpClient(),
) : PromotionsSyncSource {

    private val base: String = baseUrl.trimEnd('/')
    private val mapper = ObjectMapper()

    /**
     * runCatching turns a decoder exception into null, so one malformed row is dropped instead of
     * failing the whole list.
     */
    override suspend fun fetchCoupons(): List<Coupon> =
        fetch("coupons") { json -> runCatching { JsonCodec.decodeCoupon(json) }.getOrNull() }

    override suspend fun fetchLoyaltyPrograms(): List<LoyaltyProgram> =
        fetch("loyalty-programs") { json -> runCatching { JsonCodec.decodeLoyaltyProgram(json) }.getOrNull() }

    override suspend fun fetchPromotions(): List<Promotion> =
        fetch("promotions") { json -> runCatching { JsonCodec.decodePromotion(json) }.getOrNull() }

    override suspend fun fetchReturnPolicies(): List<ReturnPolicy> =
        fetch("return-policies") { json -> runCatching { JsonCodec.decodeReturnPolicy(json) }.getOrNull() }

    /** GETs one entity set and decodes each `value` row. `null`-on-decode rows are skipped. */
    private suspend fun <T> fetch(entitySet: String, decode: (String) -> T?): List<T> = withContext(Dispatchers.IO) {
        val url = "$base/api/$entitySet"
        val builder = Request.Builder()
            .url(url)
            .header("Authorization", "Bearer $token")
            .header("Accept", "application/json")
            .get()
        // use closes the response even when the status check throws.
        http.newCall(builder.build()).execute().use { response ->
            if (!response.isSuccessful) {
                throw IllegalStateException("$entitySet sync failed: HTTP ${response.code}")
            }
            // A missing body gives an empty list, not an error.
            val body = response.body?.string() ?: return@use emptyList()
            val root = mapper.readTree(body)
            // This accepts both the OData envelope {"value":[...]} and a bare top-level array,
            // because the root itself is examined when there is no "value" field.
            val value: JsonNode = root.get("value") ?: root
            if (!value.isArray) return@use emptyList()
            // Each node is serialized back to text because the decoders take a String; rows keep
            // server order.
            value.mapNotNull { node -> decode(mapper.writeValueAsString(node)) }
        }
    }

    private companion object {
        const val PAGE_CAP = 200
    }
}
