package com.garnevel.core.litemenu

import okhttp3.OkHttpClient

/**
 * The Lite Menu credentials and the HTTP client used to reach it. The token is
 * left out of [toString].
 */
class LiteMenuConnection(
    val baseUrl: String,
    val token: String,
    val http: OkHttpClient,
) {
    /**
     * Only baseUrl is printed, so logging this object never shows the token.
     */
    override fun toString(): String = "LiteMenuConnection(baseUrl=$baseUrl)"
}
