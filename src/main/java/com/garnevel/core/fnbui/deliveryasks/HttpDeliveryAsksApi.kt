package com.garnevel.core.fnbui.deliveryasks

import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * HTTP implementation of [DeliveryAsksApi], authenticated with
 * `Authorization: Bearer <token>`.
 *
 * Stateless: every decision the API makes is passed through untouched.
 */
class HttpDeliveryAsksApi(
    baseUrl: String,
    private val token: String,
    internal val http: OkHttpClient,
    internal val clock: () -> Long = System::currentTimeMillis,
) : DeliveryAsksApi {

    private val base = baseUrl.trimEnd('/')
    internal val root = "$base/api/lite/delivery-asks"

    /**
     * Fetch the current board. Never throws: any failure comes back as a failed [Result].
     */
    override suspend fun deliveryAsks(storeId: UUID): Result<List<DeliveryAsk>> =
        withContext(Dispatchers.IO) {
            // runCatching also catches the DeliveryAskRefused thrown below, so every refusal
            // reaches the caller as a failed Result.
            runCatching {
                http.newCall(builder("$root?storeId=$storeId").get().build())
                    .execute()
                    .use { response ->
                        val body = response.body?.string().orEmpty()
                        when {
                            response.isSuccessful ->
                                DeliveryAskLogic.parseList(body, clock())
                            // 404 maps to the NOT_FOUND constant so callers can match it without
                            // parsing status text.
                            response.code == 404 -> throw DeliveryAskRefused(NOT_FOUND)
                            else -> throw DeliveryAskRefused("HTTP ${response.code}")
                        }
                    }
            }
        }

    /**
     * POST the answer and wait for the API's own row back. A transport failure comes back
     * as a failed [Result] carrying [OFFLINE].
     */
    override suspend fun answerDeliveryAsk(
        id: UUID,
        deliver: Boolean,
        feeSen: Int?,
        etaMinutes: Int?,
    ): Result<DeliveryAsk> = withContext(Dispatchers.IO) {
        try {
            val json = DeliveryAskLogic.answerBody(deliver, feeSen, etaMinutes)
            http.newCall(
                builder("$root/$id/answer")
                    .post(json.toRequestBody(JSON))
                    .build(),
            ).execute().use { response ->
                val body = response.body?.string().orEmpty()
                if (response.isSuccessful) {
                    val ask = DeliveryAskLogic.parseOne(body, clock())
                    if (ask != null) {
                        Result.success(ask)
                    } else {
                        // A 2xx body that parseOne cannot turn into an ask is still a failure,
                        // reported by its status, e.g. "HTTP 200".
                        Result.failure(DeliveryAskRefused("HTTP ${response.code}"))
                    }
                } else if (response.code == 404) {
                    Result.failure(DeliveryAskRefused(NOT_FOUND))
                } else {
                    // The response body names the reason on a refusal; fall back to the status code.
                    Result.failure(
                        DeliveryAskRefused(
                            DeliveryAskLogic.reasonOf(body) ?: "HTTP ${response.code}",
                        ),
                    )
                }
            }
        } catch (e: IOException) {
            // Only IOException maps to OFFLINE; a server that answers with an error status goes
            // through the branches above instead.
            Result.failure(DeliveryAskRefused(OFFLINE))
        }
    }

    /**
     * Every request carries the bearer token and asks for JSON; callers add the method and body.
     */
    internal fun builder(url: String): Request.Builder {
        val b = Request.Builder()
            .url(url)
            .header("Authorization", "Bearer $token")
            .header("Accept", "application/json")
        return b
    }

    companion object {
        const val NOT_FOUND = "NotFound"
        const val OFFLINE = "Offline"

        /**
         * toRequestBody encodes with this charset, so the body bytes match the declared
         * Content-Type.
         */
        internal val JSON = "application/json; charset=utf-8".toMediaType()
    }
}
