/*
 * Loads and saves the shop's location over HTTP and turns each JSON reply into a ShopLocation.
 * Both calls build a request, add headers in auth, run it synchronously in send, then map the
 * reply in parse. send throws OnlineShopHttpException on any non-2xx status. The token function is
 * called again for every request.
 */
package com.garnevel.core.liteonline.delivery

import com.garnevel.core.liteonline.OnlineShopHttpException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * HTTP cloud client for the shop location: `GET .../shop-location` loads it and
 * `PUT .../shop-location` saves it, both returning the location the cloud sends back.
 * Sends `Authorization: Bearer <token>`.
 */
class HttpShopLocationClient(
    baseUrl: String,
    private val token: () -> String,
    private val client: OkHttpClient = HttpDeliveryPricingClient.quickClient(),
) : ShopLocationClient {

    private val url = "${baseUrl.trimEnd('/')}/api/lite/shop-location"

    override fun load(): ShopLocation = parse(send(auth(Request.Builder().url(url).get()).build()))

    /**
     * The body carries no Country field, so the returned country comes only from the cloud's
     * reply.
     */
    override fun save(location: ShopLocation): ShopLocation = parse(
        send(
            auth(
                Request.Builder().url(url).put(
                    JSONObject()
                        .put("Latitude", location.latitude)
                        .put("Longitude", location.longitude)
                        .put("AddressLine", location.addressLine)
                        .put("City", location.city)
                        .put("State", location.state)
                        .put("Postcode", location.postcode)
                        .toString().toRequestBody(JSON),
                ),
            ).build(),
        ),
    )

    private fun auth(builder: Request.Builder): Request.Builder = builder
        .header("Accept", "application/json")
        .header("Authorization", "Bearer ${token()}")

    private fun send(request: Request): JSONObject = client.newCall(request).execute().use { response ->
        val raw = response.body?.string().orEmpty()
        if (!response.isSuccessful) {
            // An error body that is not JSON gives null here, so textOf yields null and the
            // exception has no reason or message.
            val b = runCatching { JSONObject(raw) }.getOrNull()
            throw OnlineShopHttpException(
                status = response.code,
                reason = b.textOf("Reason") ?: b.textOf("reason"),
                serverMessage = b.textOf("Expected") ?: b.textOf("Message"),
            )
        }
        // A blank success body becomes an empty object, which parse maps to null coordinates and
        // empty strings.
        if (raw.isBlank()) JSONObject() else JSONObject(raw)
    }

    /**
     * Returns null when the key is missing, holds JSON null or holds only whitespace.
     */
    private fun JSONObject?.textOf(key: String): String? =
        this?.takeIf { it.has(key) && !it.isNull(key) }?.optString(key)?.takeIf { it.isNotBlank() }

    private fun JSONObject.text(key: String): String = if (has(key) && !isNull(key)) optString(key) else ""

    /**
     * A missing or JSON-null key gives null, while a value that is not a number comes back from
     * optDouble as NaN.
     */
    private fun JSONObject.num(key: String): Double? = if (has(key) && !isNull(key)) optDouble(key) else null

    /**
     * The country is upper-cased, so a reply of "au" is stored as "AU".
     */
    private fun parse(o: JSONObject) = ShopLocation(
        latitude = o.num("Latitude"),
        longitude = o.num("Longitude"),
        addressLine = o.text("AddressLine"),
        city = o.text("City"),
        state = o.text("State"),
        postcode = o.text("Postcode"),
        country = o.text("Country").uppercase(),
    )

    private companion object {
        val JSON = "application/json; charset=utf-8".toMediaType()
    }
}
