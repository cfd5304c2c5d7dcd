/*
 * Sends the sign-in HTTP calls for one server, app and device, and returns the parsed JSON reply.
 * Both request, which is under the app's auth prefix, and owner, which is under the owner-pin path
 * with a bearer token, go through send. send runs on the IO dispatcher and always attaches the
 * device header. It throws NativeAuthFailure for non-2xx replies. challengeUrl builds the browser
 * URL for the Line challenge from the same server and prefix.
 */
package com.garnevel.core.nativeauth

import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

class NativeAuthClient(
    val server: String,
    val app: String,
    val device: String,
) {
    /**
     * Any app other than "vendor" is embedded in the path, so "rider" gives
     * /api/public/khai-rider/auth/.
     */
    private val prefix: String =
        if (app == "vendor") "/api/v1/auth/" else "/api/public/khai-$app/auth/"

    suspend fun request(path: String, body: JSONObject? = null): JSONObject =
        send("$prefix$path", body, null)

    suspend fun owner(path: String, token: String, body: JSONObject? = null): JSONObject =
        send("/api/lite/owner-pin/$path", body, token)

    private suspend fun send(path: String, body: JSONObject?, bearer: String?): JSONObject =
        withContext(Dispatchers.IO) {
            // Trailing slashes are trimmed because every path passed in starts with '/'.
            val connection = URL(server.trimEnd('/') + path).openConnection() as HttpURLConnection
            connection.connectTimeout = 20_000
            connection.readTimeout = 30_000
            connection.setRequestProperty("Accept", "application/json")
            if (bearer != null) {
                connection.setRequestProperty("Authorization", "Bearer $bearer")
            }
            connection.setRequestProperty(
                when (app) {
                    "lite" -> "X-Lite-Device"
                    "rider" -> "X-Khai-Rider-Device"
                    else -> "X-Khai-Device"
                },
                device,
            )
            try {
                // A body turns the call into a JSON POST; without one it stays a GET.
                if (body != null) {
                    connection.requestMethod = "POST"
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/json")
                    connection.outputStream.use { it.write(body.toString().toByteArray()) }
                }
                val status = connection.responseCode
                val stream =
                    if (status in 200..299) {
                        connection.inputStream
                    } else {
                        // errorStream can be null, which the safe calls below turn into an empty
                        // body. A body that is not JSON makes JSONObject throw JSONException.
                        connection.errorStream
                    }
                val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
                val json = if (text.isBlank()) JSONObject() else JSONObject(text)
                if (status !in 200..299) {
                    // Keys match case-insensitively, so a 401 carrying {"code":"Expired"} fails
                    // with reason Expired. Without either key, the reason is SignInFailed.
                    val reason = json.authText("Reason").ifBlank { json.authText("Code") }
                    throw NativeAuthFailure(reason.ifBlank { "SignInFailed" }, json)
                }
                json
            } finally {
                connection.disconnect()
            }
        }

    fun challengeUrl(challenge: String, country: String): Uri =
        Uri.parse(server).buildUpon().path("${prefix}line/challenge")
            .clearQuery()
            .appendQueryParameter("platform", "android")
            .appendQueryParameter("device", device)
            .appendQueryParameter("challenge", challenge)
            .appendQueryParameter("country", country)
            .build()
}
