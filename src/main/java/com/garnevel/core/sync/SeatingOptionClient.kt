package com.garnevel.core.sync

import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * The fetch half of the seating-options catalog pull. Builds the OData request, sends it via
 * OkHttp with bearer auth, and returns the raw JSON page for [SeatingOptionCache] to decode.
 * Never throws.
 */
class SeatingOptionClient(
    baseUrl: String,
    private val token: String,
    private val http: OkHttpClient,
) {

    /**
     * Trimmed so the path join never yields `//api`.
     */
    private val base: String = baseUrl.trimEnd('/')

    /**
     * GET `/api/seating-options?$top=[top]` with the `Authorization: Bearer` header, returning the raw
     * JSON body for [SeatingOptionCache] to decode. Returns null on a transport error, a non-2xx
     * response or a blank body.
     */
    fun fetchRaw(top: Int = DEFAULT_TOP): String? =
        runCatching {
            // The backslash keeps `$top` a literal OData option rather than a Kotlin template;
            // with the default this sends `?$top=200`.
            val url = "$base/api/seating-options?\$top=$top"
            val request = Request.Builder()
                .url(url)
                .header("Authorization", "Bearer $token")
                .header("Accept", "application/json")
                .get()
                .build()
            // `use` closes the response on every path; the non-2xx throw below becomes null via
            // runCatching.
            http.newCall(request).execute().use { resp ->
                if (!resp.isSuccessful) throw IllegalStateException("HTTP ${resp.code}")
                resp.body?.string()?.takeIf { it.isNotBlank() }
            }
        }.getOrNull()

    private companion object {
        const val DEFAULT_TOP = 200
    }
}
