package com.garnevel.core.liteonline.delivery

import com.garnevel.core.liteonline.OnlineShopHttpException
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * HTTP cloud client for the delivery tariff.
 *
 * - `GET  /api/lite/delivery-pricing` → the current tariff.
 * - `PUT  /api/lite/delivery-pricing` ← a change; returns the tariff.
 *
 * Sends `Authorization: Bearer <token>`. Throws [OnlineShopHttpException] on a non-2xx
 * response, carrying the cloud's `Reason` word when it sends one.
 */
class HttpDeliveryPricingClient(
    baseUrl: String,
    private val token: () -> String,
    client: OkHttpClient = quickClient(),
) : DeliveryPricingClient {

    // Every call is bounded by TIMEOUT_SECONDS, with no retry.
    private val client: OkHttpClient = client.newBuilder()
        .connectTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
        .readTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
        .writeTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
        .callTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
        .retryOnConnectionFailure(false)
        .build()
    private val url = "${baseUrl.trimEnd('/')}/api/lite/delivery-pricing"

    override fun load(): DeliveryPricingView =
        DeliveryJson.parseView(send(auth(Request.Builder().url(url).get()).build()))

    override fun save(change: DeliveryChange): DeliveryPricingView = DeliveryJson.parseView(
        send(
            auth(Request.Builder().url(url).put(DeliveryJson.changeJson(change).toString().toRequestBody(JSON)))
                .build(),
        ),
    )

    private fun auth(builder: Request.Builder): Request.Builder = builder
        .header("Accept", "application/json")
        .header("Authorization", "Bearer ${token()}")

    private fun send(request: Request): JSONObject = client.newCall(request).execute().use { response ->
        val raw = response.body?.string().orEmpty()
        if (!response.isSuccessful) {
            val b = runCatching { JSONObject(raw) }.getOrNull()
            throw OnlineShopHttpException(
                status = response.code,
                reason = b.textOf("Reason") ?: b.textOf("reason"),
                serverMessage = b.textOf("Row") ?: b.textOf("Message") ?: b.textOf("title"),
            )
        }
        if (raw.isBlank()) JSONObject() else JSONObject(raw)
    }

    private fun JSONObject?.textOf(key: String): String? =
        this?.takeIf { it.has(key) && !it.isNull(key) }?.optString(key)?.takeIf { it.isNotBlank() }

    companion object {
        const val TIMEOUT_SECONDS = 8L
        private val JSON = "application/json; charset=utf-8".toMediaType()

        /**
         * The OkHttp client the tariff uses by default: [TIMEOUT_SECONDS] on every step,
         * with no retry.
         */
        fun quickClient(): OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .readTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .writeTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .callTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .retryOnConnectionFailure(false)
            .build()
    }
}
