/*
 * Reads and changes a shop's country over HTTP, using one endpoint path for a GET snapshot and an
 * owner-PIN POST. Both suspend calls run blocking OkHttp calls on Dispatchers.IO and build their
 * requests through request, which adds the Bearer and Accept headers. status wraps any failure,
 * including a non-200 code, in a Result. change turns exceptions into Failed and otherwise hands
 * the code and body to outcome. The shared companion mapper and a case-insensitive field lookup
 * parse both kinds of response whatever the case of their field names.
 */
package com.garnevel.core.posui.settings

import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.MissingNode
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Shop country self-fix client.
 *
 * Endpoints:
 *  * GET  /api/lite/shop/country → `{ country, currency, pinCountry, mismatch, ... }`.
 *  * POST /api/lite/shop/country `{ country, ownerPin }` → 2xx done; other responses
 *    are mapped by [outcome].
 *
 * Requests carry a Bearer token.
 */
class ShopCountryClient(
    private val http: OkHttpClient = defaultHttp,
) {

    /** GET the shop's country snapshot. */
    suspend fun status(baseUrl: String, token: String): Result<ShopCountryStatus> = withContext(Dispatchers.IO) {
        runCatching {
            val req = request(baseUrl, token).get().build()
            http.newCall(req).execute().use { resp ->
                val body = resp.body?.string().orEmpty()
                // Anything but exactly 200, including other 2xx codes, fails the Result with an
                // IllegalStateException.
                check(resp.code == 200) { "shop country: HTTP ${resp.code}" }
                parseStatus(body)
            }
        }
    }

    /** POST the owner-PIN-gated country change. */
    suspend fun change(
        baseUrl: String,
        token: String,
        country: String,
        ownerPin: String,
    ): ShopCountryChange = withContext(Dispatchers.IO) {
        runCatching {
            val payload = mapper.writeValueAsString(mapOf("Country" to country, "OwnerPin" to ownerPin))
            val body = payload.toRequestBody("application/json".toMediaType())
            val req = request(baseUrl, token).post(body).build()
            http.newCall(req).execute().use { resp ->
                val text = resp.body?.string()
                // text is null only when the response has no body, which outcome treats as having
                // no reason.
                outcome(resp.code, text)
            }
        }.getOrElse { ShopCountryChange.Failed }
    }

    private fun request(baseUrl: String, token: String): Request.Builder {
        // Trailing slashes are trimmed, so a base of "host/" or "host//" still gives a single
        // slash before the path.
        val b = baseUrl.trimEnd('/')
        val rb = Request.Builder()
            .url("$b/api/lite/shop/country")
            .header("Authorization", "Bearer $token")
            .header("Accept", "application/json")
        return rb
    }

    companion object {
        internal val mapper = ObjectMapper()

        private val defaultHttp: OkHttpClient by lazy {
            OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .build()
        }

        /** Map an HTTP (code, body) to the outcome. Pure. */
        fun outcome(code: Int, body: String?): ShopCountryChange {
            // The reason is read from any body, even on success; a body that does not parse gives
            // a null reason instead of throwing.
            val reason = body?.let {
                runCatching { textOrNull(findFieldIgnoreCase(mapper.readTree(it), "Reason")) }.getOrNull()
            }
            // Order matters: 2xx beats any reason, a WrongPin reason beats 429, and 429 or a
            // TooMany reason beats 401. So 401 with reason "TooMany" gives TooMany, 403 with
            // reason "Locked" gives Refused("Locked"), and 500 with no reason gives Failed.
            return when {
                code in 200..299 -> ShopCountryChange.Done
                reason.equals("WrongPin", true) -> ShopCountryChange.WrongPin
                code == 429 || reason.equals("TooMany", true) -> ShopCountryChange.TooMany
                code == 401 -> ShopCountryChange.WrongPin
                code in 400..499 -> ShopCountryChange.Refused(reason)
                else -> ShopCountryChange.Failed
            }
        }

        /** Parse the status body, matching field names case-insensitively. Pure. */
        @Throws(JsonProcessingException::class)
        fun parseStatus(body: String): ShopCountryStatus {
            // Malformed JSON throws here, and status turns that into a failed Result; a missing
            // Mismatch field reads as false.
            val n = mapper.readTree(body)
            return ShopCountryStatus(
                country = textOrNull(findFieldIgnoreCase(n, "Country"))?.uppercase(),
                currency = textOrNull(findFieldIgnoreCase(n, "Currency"))?.uppercase(),
                pinCountry = textOrNull(findFieldIgnoreCase(n, "PinCountry"))?.uppercase(),
                mismatch = findFieldIgnoreCase(n, "Mismatch").asBoolean(false),
            )
        }

        private fun findFieldIgnoreCase(node: JsonNode, name: String): JsonNode {
            // An exact-name match is checked first and wins over a field that differs only in
            // case; otherwise the first case-insensitive match in field order is used.
            node.get(name)?.let { return it }
            val iter = node.fields()
            while (iter.hasNext()) {
                val (k, v) = iter.next()
                if (k.equals(name, ignoreCase = true)) return v
            }
            return MissingNode.getInstance()
        }

        /**
         * Blank strings count as absent, and numbers or booleans come back as their text.
         */
        private fun textOrNull(node: JsonNode): String? =
            if (node.isNull || node.isMissingNode) null else node.asText().takeIf { it.isNotBlank() }
    }
}
