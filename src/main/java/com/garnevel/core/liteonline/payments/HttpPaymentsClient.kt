/*
 * Implements the payments client over HTTP with OkHttp. Each public method builds a request for
 * the payments endpoint or one of its sub-paths, passes it to send, and parses the returned JSON
 * into a view or a QR check through PaymentsJson. send adds the Accept and bearer Authorization
 * headers, runs the call synchronously, and turns any non-success status into an
 * OnlineShopHttpException.
 */
package com.garnevel.core.liteonline.payments

import com.garnevel.core.liteonline.HttpOnlineShopClient
import com.garnevel.core.liteonline.OnlineShopHttpException
import java.net.URLEncoder
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** Live [PaymentsClient] against `/api/lite/payments`. */
class HttpPaymentsClient(
    baseUrl: String,
    private val token: () -> String,
    private val client: OkHttpClient = HttpOnlineShopClient.defaultClient(),
) : PaymentsClient {
    private val url = baseUrl.trimEnd('/') + "/api/lite/payments"

    override fun load(): PaymentsView =
        PaymentsJson.parseView(send(Request.Builder().url(url).get()))

    override fun save(change: PaymentsChange): PaymentsView =
        PaymentsJson.parseView(send(Request.Builder().url(url).put(body(PaymentsJson.changeJson(change)))))

    override fun checkText(text: String): QrCheck =
        PaymentsJson.parseCheck(send(Request.Builder().url("$url/qr-check").post(body(JSONObject().put("PaymentQrText", text)))))

    override fun checkPhoto(image: ByteArray, contentType: String): QrCheck =
        PaymentsJson.parseCheck(send(Request.Builder().url("$url/qr-check/photo").post(image.toRequestBody(contentType.toMediaType()))))

    override fun saveQr(text: String): PaymentsView =
        PaymentsJson.parseView(send(Request.Builder().url("$url/qr").put(body(JSONObject().put("PaymentQrText", text)))))

    override fun addRider(phone: String): PaymentsView =
        PaymentsJson.parseView(send(Request.Builder().url("$url/riders").post(body(JSONObject().put("Phone", phone)))))

    /**
     * The rider id is URL-encoded so that a "/" in it becomes "%2F" and stays inside one path
     * segment.
     */
    override fun removeRider(riderId: String): PaymentsView =
        PaymentsJson.parseView(send(Request.Builder().url("$url/riders/${URLEncoder.encode(riderId, "UTF-8")}").delete()))

    private fun body(json: JSONObject): RequestBody = json.toString().toRequestBody(JSON)

    private fun send(builder: Request.Builder): JSONObject {
        // The token provider is called on every request, so a refreshed token is used without
        // rebuilding the client.
        val request = builder
            .header("Accept", "application/json")
            .header("Authorization", "Bearer ${token()}")
            .build()
        // execute blocks the calling thread, and use closes the response even when an exception is
        // thrown.
        client.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                // An error body that is not JSON gives null, so the exception then carries only
                // the status code.
                val body = runCatching { JSONObject(text) }.getOrNull()
                throw OnlineShopHttpException(
                    status = response.code,
                    reason = nonBlank(body, "Reason") ?: nonBlank(body, "reason"),
                    serverMessage = nonBlank(body, "Problem")
                        ?: nonBlank(body, "Message") ?: nonBlank(body, "title"),
                )
            }
            // A blank success body, such as a 204 reply, becomes an empty JSONObject instead of a
            // parse failure.
            return if (text.isBlank()) JSONObject() else JSONObject(text)
        }
    }

    /**
     * Returns null for a missing key, a JSON null or a blank string, so the ?: chains above move
     * on to the next key.
     */
    private fun nonBlank(json: JSONObject?, key: String): String? =
        if (json?.has(key) == true && !json.isNull(key)) json.optString(key).takeIf { it.isNotBlank() } else null

    private companion object {
        val JSON = "application/json; charset=utf-8".toMediaType()
    }
}
