package com.garnevel.core.khaimedia

import okhttp3.OkHttpClient

/**
 * Hands out the counter's [MediaApi] for the current connection. One instance is kept per server
 * and store, so screens keyed on it stay put; the token is read on every call, so a renewed token
 * needs no new instance.
 */
class CounterMediaSession(private val http: OkHttpClient = OkHttpClient()) {
    private var key: Pair<String, String?>? = null
    private var api: MediaApi? = null

    @Volatile
    private var token: String? = null

    /** The media API for [baseUrl] and [storeId], or null without a server or token. */
    @Synchronized
    fun api(baseUrl: String?, token: String?, storeId: String?): MediaApi? {
        this.token = token?.takeIf { it.isNotBlank() }
        if (baseUrl.isNullOrBlank() || this.token == null) return null
        val wanted = baseUrl to storeId
        val current = api
        if (current != null && key == wanted) return current
        key = wanted
        return MediaApi.counter(baseUrl, { this.token }, http, storeId).also { api = it }
    }
}
