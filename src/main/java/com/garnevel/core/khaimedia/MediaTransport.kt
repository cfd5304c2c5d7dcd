/*
 * Sends one request and returns the body bytes to MediaApi.
 */
package com.garnevel.core.khaimedia

import org.json.JSONObject

interface MediaTransport {
    suspend fun request(method: String, path: String, body: JSONObject?): ByteArray
}
