package com.garnevel.core.sync

import com.garnevel.core.model.DeliveryMember
import com.garnevel.core.model.DeliveryPricingSnapshot
import com.garnevel.core.model.DeliveryQuote
import com.garnevel.core.model.DeliveryQuoteRequest
import com.garnevel.core.wire.DeliveryPricingCodec
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Client for the server's delivery pricing endpoints. The POS never computes a
 * fee itself; it fetches a snapshot to cache for quoting and POSTs quote
 * requests to the server.
 *
 * Endpoints: GET /api/delivery-pricing, POST /api/delivery-pricing/quote,
 * GET /api/delivery-pricing/member. Requests carry a Bearer token.
 */
class DeliveryPricingClient(
    baseUrl: String,
    private val token: String,
    private val http: OkHttpClient = OkHttpClient(),
    private val clock: () -> Long = System::currentTimeMillis,
) {
    internal val base = baseUrl.trimEnd('/')

    /** Fetch the store's pricing snapshot. */
    suspend fun fetch(storeId: UUID): DeliveryPricingSnapshot = withContext(Dispatchers.IO) {
        // toHttpUrl() throws IllegalArgumentException if the base URL is malformed.
        // addQueryParameter percent-encodes the value.
        val url = "$base/api/delivery-pricing".toHttpUrl().newBuilder()
            .addQueryParameter("storeId", storeId.toString()).build()
        val body = execute(request(url.toString()).get().build(), "Delivery pricing")
        DeliveryPricingCodec.decodeSnapshot(body, clock())
    }

    /**
     * Quote a batch through the server's rules engine. Throws [IOException] on a
     * non-successful HTTP response.
     */
    suspend fun quote(storeId: UUID, request: DeliveryQuoteRequest): DeliveryQuote =
        withContext(Dispatchers.IO) {
            val payload = DeliveryPricingCodec.encodeQuoteRequest(storeId, request)
            val body = execute(
                request("$base/api/delivery-pricing/quote")
                    .post(payload.toRequestBody(JSON))
                    .build(),
                "Delivery quote",
            )
            DeliveryPricingCodec.decodeQuote(body)
        }

    /** Look up a member by phone; null on 404 or an empty response body. */
    suspend fun member(phone: String): DeliveryMember? = withContext(Dispatchers.IO) {
        val url = "$base/api/delivery-pricing/member".toHttpUrl().newBuilder()
            .addQueryParameter("phone", phone).build()
        // This does not go through execute() because a 404 has to become null here instead of an
        // IOException.
        http.newCall(request(url.toString()).get().build()).execute().use { resp ->
            if (resp.code == 404) return@withContext null
            val body = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) throw IOException("Member lookup failed: HTTP ${resp.code}")
            // A successful response with a blank body means no member.
            if (body.isNotBlank()) DeliveryPricingCodec.decodeMember(body) else null
        }
    }

    /** Bearer + Accept headers. */
    internal fun request(url: String): Request.Builder {
        val b = Request.Builder()
            .url(url)
            .header("Authorization", "Bearer $token")
            .header("Accept", "application/json")
        return b
    }

    /**
     * The response is always closed. A missing body reads as "", and any non-2xx code throws with
     * the caller's label and the status.
     */
    internal fun execute(request: Request, what: String): String =
        http.newCall(request).execute().use { resp ->
            val body = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) throw IOException("$what failed: HTTP ${resp.code}")
            body
        }

    private companion object {
        val JSON = "application/json; charset=utf-8".toMediaType()
    }
}
