/*
 * Wraps the server's lite app-order endpoints behind OkHttp and returns every outcome as a Result.
 * Settings calls pass through get or send into call, which runs the request on the IO dispatcher
 * and turns a non-2xx status into a refusal. The body is then parsed by view into
 * LiteAppOrderSettings through parseSettings. Delivery-ask calls go to an HttpDeliveryAsksApi
 * built from the same base URL, token and client. Parsing looks up PascalCase keys, falls back to
 * camelCase, and treats JSON null as absent.
 */
package com.garnevel.retail.lite.apporders

import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.garnevel.core.fnbui.deliveryasks.DeliveryAsk
import com.garnevel.core.fnbui.deliveryasks.DeliveryAsksApi
import com.garnevel.core.fnbui.deliveryasks.HttpDeliveryAsksApi
import com.garnevel.core.model.OrderRequest
import com.garnevel.core.wire.JsonCodec
import java.io.IOException
import java.time.OffsetDateTime
import java.util.UUID
import kotlin.io.use
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * HTTP-backed [LiteAppOrdersApi]. The delivery-ask calls delegate to the
 * shared [HttpDeliveryAsksApi].
 */
class LiteAppOrdersClient(
    baseUrl: String,
    private val token: String,
    private val http: OkHttpClient = OkHttpClient(),
) : LiteAppOrdersApi, DeliveryAsksApi {

    /**
     * Shares the caller's OkHttpClient and token, so both APIs use one connection pool and one
     * credential.
     */
    private val delegate = HttpDeliveryAsksApi(baseUrl, token, http)
    private val JSON = "application/json; charset=utf-8".toMediaType()
    /**
     * A single "{}" body is reused by pause, resume and delivered, because an OkHttp POST needs a
     * non-null body.
     */
    private val EMPTY = "{}".toRequestBody(JSON)
    /**
     * Trailing slashes are stripped so root never holds a double slash; "host/" and "host" both
     * give "host/api/lite/app-orders".
     */
    private val base = baseUrl.trimEnd('/')
    private val root = "$base/api/lite/app-orders"
    private val mapper: ObjectMapper = JsonCodec.mapper

    override suspend fun settings(storeId: UUID): Result<LiteAppOrderSettings> =
        view(get("$root/settings?storeId=$storeId"))

    override suspend fun save(storeId: UUID, body: LiteAppOrderSave): Result<LiteAppOrderSettings> {
        // ProductIds are sent as strings. The SelfDelivery key is added only when selfDelivery is
        // non-null, so a null leaves it out of the map entirely.
        val json = mapper.writeValueAsString(
            mapOf(
                "Enabled" to body.enabled,
                "ProductIds" to body.productIds.map { it.toString() },
                "Pickup" to body.pickup,
                "Delivery" to body.delivery,
                "CashAtPickup" to body.cashAtPickup,
            ) + listOfNotNull(body.selfDelivery?.let { "SelfDelivery" to it }),
        )
        // The PUT response carries the stored settings, and view parses those into the returned
        // value.
        return view(send("$root/settings?storeId=$storeId", "PUT", json.toRequestBody(JSON)))
    }

    /**
     * The media type is built from mimeType before call runs, so a malformed mimeType throws here
     * rather than coming back as a failed Result.
     */
    override suspend fun uploadQr(
        storeId: UUID,
        image: ByteArray,
        mimeType: String,
    ): Result<LiteAppOrderSettings> =
        view(send("$root/qr?storeId=$storeId", "POST", image.toRequestBody(mimeType.toMediaType())))

    /**
     * The body is a string template, so open becomes a bare JSON literal, as in {"Open":true}.
     */
    override suspend fun till(storeId: UUID, open: Boolean): Result<LiteAppOrderSettings> =
        view(send("$root/till?storeId=$storeId", "POST", """{"Open":$open}""".toRequestBody(JSON)))

    override suspend fun pause(storeId: UUID): Result<LiteAppOrderSettings> =
        view(send("$root/pause?storeId=$storeId", "POST", EMPTY))

    override suspend fun resume(storeId: UUID): Result<LiteAppOrderSettings> =
        view(send("$root/resume?storeId=$storeId", "POST", EMPTY))

    override suspend fun handover(
        orderRequestId: UUID,
        receiptNo: String?,
        staff: String?,
    ): Result<OrderRequest> {
        val json = mapper.writeValueAsString(mapOf("ReceiptNo" to receiptNo, "Staff" to staff))
        // mapCatching turns a decode failure of a successful response into a failed Result.
        return send("$root/orders/$orderRequestId/handover", "POST", json.toRequestBody(JSON))
            .mapCatching { JsonCodec.decodeOrderRequest(it) }
    }

    /**
     * Only success or failure matters here; the response text is discarded.
     */
    override suspend fun delivered(orderRequestId: UUID): Result<Unit> =
        send("$root/orders/$orderRequestId/delivered", "POST", EMPTY)
            .map { Unit }

    override suspend fun deliveryAsks(storeId: UUID): Result<List<DeliveryAsk>> = delegate.deliveryAsks(storeId)

    override suspend fun answerDeliveryAsk(
        id: UUID,
        deliver: Boolean,
        feeSen: Int?,
        etaMinutes: Int?,
    ): Result<DeliveryAsk> = delegate.answerDeliveryAsk(id, deliver, feeSen, etaMinutes)

    private suspend fun get(url: String): Result<String> =
        call(builder(url).get().build())

    private suspend fun send(url: String, method: String, body: RequestBody): Result<String> =
        call(builder(url).method(method, body).build())

    /**
     * execute blocks, so it runs on Dispatchers.IO. runCatching wraps both IOExceptions and the
     * refusal thrown below into the Result.
     */
    private suspend fun call(request: Request): Result<String> = withContext(Dispatchers.IO) {
        runCatching {
            http.newCall(request).execute().use { response ->
                val text = response.body?.string().orEmpty()
                if (!response.isSuccessful) throw refusal(response.code, text)
                text
            }
        }
    }

    /** 5xx becomes an [IOException]; otherwise the body's reason and product ids are reported. */
    private fun refusal(code: Int, body: String): Exception {
        // Server errors ignore the body and report only the status code.
        if (code >= 500) return IOException("HTTP $code")
        val node = runCatching { mapper.readTree(body) }.getOrNull()
        // The reason comes from an object's Reason field first. Otherwise the first 200 characters
        // of the body are used, trimmed and unquoted. A 409 with body "Store closed" in quotes
        // yields Store closed, and a blank body yields "HTTP 409".
        val reason = node?.takeIf { it.isObject }?.text("Reason")
            ?: body.take(200).trim().removeSurrounding("\"").ifBlank { "HTTP $code" }
        // ProductIds entries that are not valid UUIDs are dropped, not failed.
        val productIds = node?.field("ProductIds")
            ?.mapNotNull { runCatching { UUID.fromString(it.asText()) }.getOrNull() }
            ?: emptyList()
        return LiteAppOrderRefused(reason, productIds, code)
    }

    private fun view(result: Result<String>): Result<LiteAppOrderSettings> =
        result.mapCatching { parseSettings(it) }

    private fun builder(url: String): Request.Builder =
        Request.Builder()
            .url(url)
            .header("Authorization", "Bearer $token")
            .header("Accept", "application/json")

    companion object {
        // ── Wire: PascalCase keys, camelCase tolerated ────────────────────

        private fun parseSettingsIds(node: JsonNode, key: String): List<UUID> =
            node.field(key)?.mapNotNull { runCatching { UUID.fromString(it.asText()) }.getOrNull() }
                ?: emptyList()

        @Throws(JsonProcessingException::class)
        fun parseSettings(text: String): LiteAppOrderSettings {
            val node = JsonCodec.mapper.readTree(text)
            return LiteAppOrderSettings(
                storeId = node.text("StoreId")?.let { runCatching { UUID.fromString(it) }.getOrNull() },
                enabled = node.bool("Enabled", false),
                slug = node.text("Slug"),
                productIds = parseSettingsIds(node, "ProductIds").toSet(),
                restricted = (node.field("Restricted")
                    ?.mapNotNull {
                        // An entry is skipped when its ProductId is missing or not a UUID, or when
                        // its Reason names no LiteRestriction constant. With duplicate ids, toMap
                        // keeps the last one.
                        val id = it.text("ProductId")?.let { v ->
                            runCatching { UUID.fromString(v) }.getOrNull()
                        } ?: return@mapNotNull null
                        val reason = LiteRestriction.entries
                            .firstOrNull { r -> r.name == it.text("Reason") }
                            ?: return@mapNotNull null
                        id to reason
                    }
                    ?: emptyList()).toMap(),
                pickup = node.bool("Pickup", true),
                delivery = node.bool("Delivery", false),
                cashAtPickup = node.bool("CashAtPickup", true),
                cashOnDelivery = node.bool("CashOnDelivery", false),
                trustedRiders = node.field("TrustedRiders")?.asInt() ?: 0,
                hasQr = node.bool("HasQr", false),
                takingOrders = node.bool("TakingOrders", false),
                pausedUntil = node.text("PausedUntil")?.let { runCatching { OffsetDateTime.parse(it) }.getOrNull() },
                pausedForMisses = node.bool("PausedForMisses", false),
                pauseMinutes = node.field("PauseMinutes")?.asInt() ?: 30,
                selfDelivery = node.bool("SelfDelivery", false),
            )
        }

        // Tries the exact key and then the key with its first letter lowercased, so "StoreId" also
        // matches "storeId". A JSON null counts as missing.
        private fun JsonNode.field(name: String): JsonNode? {
            val hit = get(name)
                ?: get(if (name.isEmpty()) name else name[0].lowercase() + name.substring(1))
            return hit?.takeUnless { it.isNull }
        }

        private fun JsonNode.text(name: String): String? = field(name)?.asText()

        private fun JsonNode.bool(name: String, fallback: Boolean): Boolean {
            val hit = field(name)
            // Only real JSON booleans count; a string such as "true" falls back to the default.
            return if (hit != null && hit.isBoolean) hit.booleanValue() else fallback
        }
    }
}
