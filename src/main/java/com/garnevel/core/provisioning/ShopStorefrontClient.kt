/*
 * Builds an authenticated storefront GET on the IO dispatcher, runs it through an injectable call
 * factory, and turns the outcome into a StorefrontFetch. fetch handles URL building and transport
 * errors, while parse maps only status and body, so it can be tested without a network. The
 * default client is created once, lazily, and shared.
 */
package com.garnevel.core.provisioning

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import kotlin.io.use

/**
 * Fetches the device's storefront from the live shop server
 * (`GET {base}/api/lite/storefront`), authed with the provisioned BEARER token.
 *
 * Maps the HTTP status to a [StorefrontFetch].
 */
class ShopStorefrontClient(
    private val http: Call.Factory = defaultHttp,
) {
    suspend fun fetch(baseUrl: String, token: String, storeId: String?): StorefrontFetch =
        withContext(Dispatchers.IO) {
            val url = (baseUrl.trimEnd('/') + PATH).toHttpUrlOrNull()
                ?: return@withContext StorefrontFetch.Failed(null)
            val httpUrl = url.newBuilder().apply {
                if (!storeId.isNullOrBlank()) addQueryParameter("storeId", storeId)
            }.build()
            val request = Request.Builder()
                .url(httpUrl)
                .header("Authorization", "Bearer $token")
                .header("Accept", "application/json")
                .build()
            try {
                // use closes the response after parsing; a missing body becomes "" before parse.
                http.newCall(request).execute().use { r -> parse(r.code, r.body?.string().orEmpty()) }
            } catch (e: Exception) {
                // No status was obtained, so the code is null.
                StorefrontFetch.Failed(null)
            }
        }

    internal fun parse(code: Int, body: String): StorefrontFetch = when (code) {
        // A 200 whose body fromJson returns null for becomes Failed(200).
        200 -> ShopStorefront.fromJson(body)?.let { StorefrontFetch.Ok(it) } ?: StorefrontFetch.Failed(code)
        404 -> StorefrontFetch.NoShop
        401, 403 -> StorefrontFetch.NotDevice
        else -> StorefrontFetch.Failed(code)
    }

    companion object {
        /** Shared, lazily-created fallback client with explicit timeouts. */
        private val defaultHttp: OkHttpClient by lazy {
            OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .callTimeout(12, TimeUnit.SECONDS)
                .build()
        }
        const val PATH = "/api/lite/storefront"
    }
}
