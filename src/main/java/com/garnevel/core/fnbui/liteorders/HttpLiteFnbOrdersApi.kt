/*
 * Talks to a store's order-request queue and its lite app-order settings over HTTP, turning the
 * JSON replies into LiteAppOrder, FnbListing and LiteShopStatus values. Each network call switches
 * to Dispatchers.IO, and every request is made by builder, which adds the bearer token and the
 * JSON Accept header. Reads report failure as null or as a failed Result, so a caller never has to
 * catch. Order actions go through post on the actions client, which has a longer read timeout.
 * Proposals without an in-range ready time, and all rejections, go to the counter client instead,
 * and delivery asks are handled by the delegated HttpDeliveryAsksApi.
 */
package com.garnevel.core.fnbui.liteorders

import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.garnevel.core.fnbui.KhaiCounterClient
import com.garnevel.core.fnbui.OnlineRequestException
import com.garnevel.core.fnbui.deliveryasks.DeliveryAsksApi
import com.garnevel.core.fnbui.deliveryasks.HttpDeliveryAsksApi
import com.garnevel.core.model.KhaiDecision
import com.garnevel.core.model.OrderRequest
import com.garnevel.core.wire.JsonCodec
import com.garnevel.core.wire.KhaiCounterWire
import java.io.IOException
import java.net.HttpURLConnection
import java.time.OffsetDateTime
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Live [LiteFnbOrdersApi] over HTTP. Order actions post to `/api/fb/order-requests`; a proposal or
 * rejection without a usable ready time goes through [KhaiCounterClient]. Delivery asks are
 * delegated to [HttpDeliveryAsksApi].
 */
class HttpLiteFnbOrdersApi(
    baseUrl: String,
    private val token: String,
    private val http: OkHttpClient,
    private val khai: KhaiCounterClient,
    private val retainFailureDiagnostics: Boolean = false,
) : LiteFnbOrdersApi, DeliveryAsksApi by HttpDeliveryAsksApi(baseUrl, token, http) {
    /**
     * Trailing slashes are stripped so that every path appended below joins with exactly one
     * slash, even when the base ends in several.
     */
    private val base = baseUrl.trimEnd('/')

    /** Order-request queue. */
    internal val queue = "$base/api/fb/order-requests"

    /** Lite F&B app-order settings endpoints. */
    private val fnb = "$base/api/lite/fnb-app-orders"
    /**
     * The shared codec mapper is used both for reading replies and for writing request bodies, so
     * both follow the same JSON settings.
     */
    private val mapper = JsonCodec.mapper

    /** Counter actions get a longer read timeout than the polling client. */
    internal val actions = http.newBuilder().readTimeout(ACTION_TIMEOUT_SECONDS, TimeUnit.SECONDS).build()

    /**
     * Hands out the same client instance that propose and reject fall back to.
     */
    override val counterTools: KhaiCounterClient
        get() = khai

    /**
     * Returns `null` (not an empty list) on any failure or non-2xx response.
     */
    override suspend fun today(storeId: UUID): List<LiteAppOrder>? = withContext(Dispatchers.IO) {
        // runCatching and use are inline, so the return@withContext calls inside still leave the
        // whole call with null, and any thrown error also ends as null.
        runCatching {
            http.newCall(builder("$queue/today?storeId=$storeId").get().build()).execute().use { response ->
                if (!response.isSuccessful) return@withContext null
                // An empty or blank body is treated as a failure rather than as an empty day.
                val body = response.body?.string()?.takeIf { it.isNotBlank() } ?: return@withContext null
                val node = mapper.readTree(body)
                // Any other shape, such as an object without a value array, is rejected as a
                // whole.
                val items = when {
                    node.isArray -> node.toList()
                    // Also accept a `{ "value": [...] }` envelope.
                    node.get("value")?.isArray == true -> node.get("value").toList()
                    else -> return@withContext null
                }
                // Rows that fail to parse are dropped, and duplicates keep only their first
                // occurrence by id. For example, rows A, B (bad) and A again give [A].
                items.mapNotNull { parse(it) }.distinctBy { it.id }
            }
        }.getOrNull()
    }

    override suspend fun order(id: UUID): LiteAppOrder? = withContext(Dispatchers.IO) {
        try {
            http.newCall(builder("$queue/$id").get().build()).execute().use { response ->
                if (!response.isSuccessful) return@withContext null
                // Malformed JSON makes readTree throw a Jackson JsonProcessingException, which is
                // an IOException, so it lands in the catch below; parse itself yields null for a
                // body that reads but does not decode.
                parse(mapper.readTree(response.body?.string()?.takeIf { it.isNotBlank() } ?: return@withContext null))
            }
        } catch (_: IOException) {
            null
        }
    }

    /**
     * acceptBody drops an out-of-range time, so accept(id, 120) posts {} and accept(id, 20) posts
     * {"ReadyInMinutes":20}.
     */
    override suspend fun accept(id: UUID, readyInMinutes: Int?) =
        post("$queue/$id/accept", acceptBody(readyInMinutes, payFirst = false))

    /**
     * The ready time is added last, so it overrides any ReadyInMinutes key already in change. It
     * is sent without the 5..90 range check, and a null change gives a body holding only that key.
     */
    override suspend fun acceptDelivery(id: UUID, readyInMinutes: Int, change: Map<String, Any>?) =
        post("$queue/$id/accept", mapper.writeValueAsString(change.orEmpty() + ("ReadyInMinutes" to readyInMinutes)))

    override suspend fun acceptPayFirst(id: UUID, readyInMinutes: Int?) =
        post("$queue/$id/accept", acceptBody(readyInMinutes, payFirst = true))

    /**
     * No cash collection id is passed, so the body carries only the staff name and an in-range
     * ready time.
     */
    override suspend fun paidSendToKitchen(id: UUID, staff: String, readyInMinutes: Int?) =
        post("$queue/$id/paid-send-to-kitchen", paidSendBody(staff, readyInMinutes))

    override suspend fun paidCollected(id: UUID, staff: String, cashCollectionOperationId: UUID?): Result<Unit> =
        withContext(Dispatchers.IO) {
            runCatching {
                val body = mapper.writeValueAsString(
                    mapOf(
                        "StaffName" to staff,
                        "CashCollectionOperationId" to cashCollectionOperationId?.toString(),
                    )
                )
                // This call goes through the polling client, not the actions client, so it keeps
                // the shorter default read timeout.
                http.newCall(
                    builder("$queue/$id/paid-collected")
                        .post(body.toRequestBody(JSON))
                        .build(),
                ).execute().use { response ->
                    val message = response.body?.string().orEmpty()
                    // A prior collection still awaiting sync counts as collected.
                    if (response.isSuccessful || message == "PriorCashCollectionAwaitingSync") {
                        Unit
                    } else {
                        // The thrown message becomes the failed Result's exception, using the
                        // extracted reason when there is one, otherwise for example "HTTP 500".
                        throw IllegalStateException(reasonOf(message) ?: "HTTP ${response.code}")
                    }
                }
            }
        }

    override suspend fun listing(storeId: UUID): Result<FnbListing> = listingCall(storeId, null)

    /**
     * For an enabled listing all six settings are sent, and the server's reply is parsed back as
     * the saved listing.
     */
    override suspend fun saveListing(storeId: UUID, listing: FnbListing): Result<FnbListing> {
        // A disabled listing is sent as Enabled alone.
        val body = if (!listing.enabled) mapOf("Enabled" to false) else buildMap<String, Any> {
            put("Enabled", true)
            put("PrepMinutes", listing.prepMinutes)
            put("Pickup", listing.pickup)
            put("Delivery", listing.delivery)
            put("MaxKm", listing.maxKm)
            put("SelfDelivery", listing.selfDelivery)
        }
        return listingCall(storeId, mapper.writeValueAsString(body))
    }

    /**
     * The QR text goes by POST to its own endpoint, but the reply is still read as a full listing.
     */
    override suspend fun savePaymentQr(storeId: UUID, qrText: String): Result<FnbListing> =
        listingCall(storeId, mapper.writeValueAsString(mapOf("PaymentQrText" to qrText)), postUrl = "$fnb/qr?storeId=$storeId")

    /**
     * Shared plumbing for reading and writing the store's own listing: GET without a body, POST to
     * [postUrl] when given, otherwise PUT to the settings endpoint.
     */
    @Suppress("TooGenericExceptionCaught")
    private suspend fun listingCall(
        storeId: UUID,
        body: String?,
        postUrl: String? = null,
    ): Result<FnbListing> = withContext(Dispatchers.IO) {
        runCatching {
            // The URL and method follow from the two arguments: no body means GET, a body with
            // postUrl means POST there, and a body without it means PUT to settings.
            val request = builder(postUrl ?: "$fnb/settings?storeId=$storeId").apply {
                if (body == null) get()
                else if (postUrl != null) post(body.toRequestBody(JSON))
                else put(body.toRequestBody(JSON))
            }.build()
            http.newCall(request).execute().use { response ->
                val text = response.body?.string().orEmpty()
                // A refusal carries the server's reason when reasonOf finds one; a 2xx body that
                // is not valid JSON fails inside runCatching instead.
                if (!response.isSuccessful) throw FnbListingRefused(reasonOf(text) ?: "HTTP ${response.code}")
                parseListing(mapper.readTree(text))
            }
        }
    }

    // Extracts a refusal reason from an error body: a JSON string, a `Reason` field, or short plain text.
    private fun reasonOf(text: String): String? {
        // Text that is not JSON makes readTree throw, which leaves flat as null and falls through
        // to the raw-text rule below.
        val flat = runCatching {
            val node = mapper.readTree(text)
            // A JSON string body is the reason itself.
            if (node.isTextual) node.asText() else node.text("Reason")
        }.getOrNull()
        // Examples: {"Reason":"Closed"} gives Closed, and "Busy" as a JSON string gives Busy. An
        // object without Reason falls through, so a short {} comes back as the text {} itself.
        if (!flat.isNullOrBlank()) return flat
        // Otherwise use the raw text, unquoted, only when it is short.
        return text.trim().removeSurrounding("\"").takeUnless { it.isBlank() || it.length >= 80 }
    }

    /**
     * The ready time decides the route. For example, null or 4 go to the counter client, while 30
     * posts to propose-changes with ReadyInMinutes set to 30.
     */
    override suspend fun propose(
        request: OrderRequest,
        lines: List<KhaiDecision>,
        soldOut: Set<UUID>,
        staff: String,
        readyInMinutes: Int?,
    ): Result<Unit> {
        // Without a usable ready time the counter client sends the proposal.
        if (readyInMinutes == null || readyInMinutes !in 5..90) {
            // Any exception from the counter client becomes a failed Result.
            return runCatching { khai.propose(request, lines, "", soldOut, staff) }
        }

        // A body that cannot be built, such as when the proposal JSON is not an object, returns a
        // failure before any request is made.
        val body = runCatching { proposalBody(request, lines, soldOut, staff, readyInMinutes) }
            .getOrElse { return Result.failure(it) }
        return post("$queue/${request.orderRequestId}/propose-changes", body)
    }

    /**
     * Rejections never use the queue endpoint; they always go through the counter client, with its
     * exceptions wrapped in the Result.
     */
    override suspend fun reject(id: UUID, code: String, soldOut: Set<UUID>): Result<Unit> =
        runCatching { khai.reject(id, code, "", soldOut) }

    /**
     * These status steps post the empty JSON object {} as their body.
     */
    override suspend fun ready(id: UUID) = post("$queue/$id/ready")

    override suspend fun dispatch(id: UUID) = post("$queue/$id/dispatch")

    override suspend fun complete(id: UUID) = post("$queue/$id/complete")

    override suspend fun delivered(id: UUID) = post("$queue/$id/delivered")

    override suspend fun paymentReceived(id: UUID, staff: String) =
        post("$queue/$id/payment-received", mapper.writeValueAsString(mapOf("Staff" to staff)))

    override suspend fun cancel(id: UUID, reasonCode: String) =
        post("$queue/$id/cancel", mapper.writeValueAsString(mapOf("Reason" to reasonCode)))

    /**
     * Returns the raw image bytes, or null on a non-2xx reply or any exception.
     */
    override suspend fun paymentSlip(id: UUID): ByteArray? = withContext(Dispatchers.IO) {
        runCatching {
            // header replaces the Accept value builder set, so this request asks for an image
            // rather than JSON.
            http.newCall(builder("$queue/$id/payment-proof").header("Accept", "image/*").get().build())
                .execute().use { if (it.isSuccessful) it.body?.bytes() else null }
        }.getOrNull()
    }

    /**
     * Status is read from the same settings endpoint as the listing, but only the shop-status
     * fields are taken from it.
     */
    override suspend fun status(storeId: UUID): Result<LiteShopStatus> =
        shop("$fnb/settings?storeId=$storeId", null)

    /** Pause, resume and status are parsed as shop status. */
    override suspend fun pause(storeId: UUID): Result<LiteShopStatus> =
        shop("$fnb/pause?storeId=$storeId", EMPTY)

    /**
     * Pause and resume post {} and expect the updated status in the reply.
     */
    override suspend fun resume(storeId: UUID): Result<LiteShopStatus> =
        shop("$fnb/resume?storeId=$storeId", EMPTY)

    /**
     * GETs (null body) or POSTs to a shop endpoint and parses the shop status it returns.
     */
    @Suppress("TooGenericExceptionCaught")
    private suspend fun shop(url: String, body: String?): Result<LiteShopStatus> = withContext(Dispatchers.IO) {
        runCatching {
            val request = builder(url).apply {
                if (body != null) post(body.toRequestBody(JSON)) else get()
            }.build()
            http.newCall(request).execute().use { response ->
                val text = response.body?.string().orEmpty()
                // With diagnostics retained, the status code and the unquoted full body are kept
                // in the exception. Otherwise the check below fails with a message cut to 200
                // characters.
                if (!response.isSuccessful && retainFailureDiagnostics) {
                    throw OnlineRequestException(response.code, text.removeSurrounding("\""))
                }
                // Strip the outer JSON string quotes from a plain-text error.
                check(response.isSuccessful) { (text.take(200).removeSurrounding("\"")).ifBlank { "HTTP ${response.code}" } }
                // A 2xx body that is not JSON throws here and becomes a failed Result.
                parseStatus(mapper.readTree(text))
            }
        }
    }

    /**
     * Posts [json] to [url]; succeeds only on a 2xx. A 409 whose reason is `PickedUp` fails with
     * [LiteOrderPickedUpException].
     */
    @Suppress("TooGenericExceptionCaught")
    private suspend fun post(url: String, json: String = EMPTY): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            // Actions use the client with the longer read timeout, and a successful reply's body
            // is never read.
            actions.newCall(builder(url).post(json.toRequestBody(JSON)).build()).execute().use { response ->
                if (!response.isSuccessful) {
                    val body = response.body?.string()?.trim().orEmpty()
                    // The 409 body is parsed for its Reason. A missing Reason reads as an empty
                    // string, and a body that is not JSON reads as null, so neither matches
                    // PickedUp.
                    if (response.code == HttpURLConnection.HTTP_CONFLICT &&
                        runCatching { mapper.readTree(body).path("Reason").asText() }.getOrNull() == "PickedUp"
                    ) {
                        throw LiteOrderPickedUpException()
                    }
                    // Other failures carry up to 200 characters of the body, or the status code
                    // when the body is blank.
                    throw IllegalStateException(
                        if (body.isBlank()) "HTTP ${response.code}" else body.take(200).removeSurrounding("\""),
                    )
                }
            }
        }
    }

    /**
     * Request.Builder.header replaces any earlier value, so a caller can override Accept, as
     * paymentSlip does.
     */
    internal fun builder(url: String): Request.Builder = Request.Builder()
        .url(url)
        .header("Authorization", "Bearer $token")
        .header("Accept", "application/json")

    // Returns null for a row that fails to parse, so one bad row doesn't drop the whole list.
    @Suppress("TooGenericExceptionCaught")
    private fun parse(node: JsonNode): LiteAppOrder? = runCatching {
        // The row is written back to a string so the shared order decoder can read it. The extra
        // fields below come from the same node, and any failure drops the row to null.
        val order = JsonCodec.decodeOrderRequest(mapper.writeValueAsString(node))
        LiteAppOrder(
            order = order,
            etaAt = node.time("EtaAt"),
            // Only a non-blank KhaiRider driver name is kept.
            riderName = node.text("DriverName")
                ?.takeIf { node.text("DriverProvider") == "KhaiRider" && it.isNotBlank() },
            riderAtShop = (node.text("RiderReachedShop")?.toBoolean() == true || node.time("RiderArrivedAt") != null),
            pickedUpAt = node.time("PickedUpAt"),
            deliveryWho = node.text("DeliveryWhoDelivers"),
            zoneName = node.text("DeliveryZoneName"),
            deliveryFee = node.text("DeliveryFee")?.toBigDecimalOrNull(),
            distanceKm = node.text("DeliveryDistanceKm")?.toBigDecimalOrNull(),
            // Deadline of the last fee revision still waiting for a decision.
            feeChangeBy = node.path("DeliveryFeeRevisions").lastOrNull { it.text("Decision") == "Waiting" }?.time("RespondBy"),
            awaitingCounterPayment = node.flag("AwaitingCounterPayment"),
            paidAtCounter = node.flag("PaidAtCounter"),
            paidAtCounterAt = node.time("PaidAtCounterAt"),
            paymentVerifiedAt = node.time("PaymentVerifiedAt"),
            kitchenReadyInMinutes = node.text("KitchenReadyInMinutes")?.toIntOrNull(),
            payBy = node.time("PayBy"),
            cashCollectionOperationId = node.cashCollectionOperationId(),
        )
    }.getOrNull()

    companion object {
        // Read timeout in seconds for the actions client used by post.
        private const val ACTION_TIMEOUT_SECONDS = 30L
        // Body sent by post when no JSON is given, and by pause and resume.
        private const val EMPTY = "{}"

        /** JSON request content type. */
        internal val JSON = "application/json; charset=utf-8".toMediaType()

        /** Accepted ready-in-minutes range. */
        private val PREP_MINUTES = 5..90

        /** The counter proposal body with `ReadyInMinutes` added. */
        @Throws(JsonProcessingException::class)
        internal fun proposalBody(
            order: OrderRequest,
            lines: List<KhaiDecision>,
            soldOut: Set<UUID>,
            staff: String,
            readyInMinutes: Int,
        ): String {
            // The cast throws if the counter proposal is not a JSON object, and propose turns that
            // into a failure.
            val node = JsonCodec.mapper.readTree(KhaiCounterWire.proposal(order, lines, "", soldOut, staff)) as ObjectNode
            // ObjectNode.put replaces any ReadyInMinutes already in the proposal.
            node.put("ReadyInMinutes", readyInMinutes)
            return JsonCodec.mapper.writeValueAsString(node)
        }

        /**
         * The accept body: `ReadyInMinutes` when in range, plus `PayFirst` when asked. Neither gives `{}`.
         */
        internal fun acceptBody(readyInMinutes: Int?, payFirst: Boolean): String = JsonCodec.mapper.writeValueAsString(
            buildMap {
                // Example: acceptBody(20, true) gives {"ReadyInMinutes":20,"PayFirst":true}, while
                // acceptBody(3, false) gives {} because 3 is below the range.
                readyInMinutes?.takeIf { it in PREP_MINUTES }?.let { put("ReadyInMinutes", it) }
                if (payFirst) put("PayFirst", true)
            },
        )

        /** The paid-order confirm: staff name, ready minutes when in range, and the cash collection id if any. */
        internal fun paidSendBody(
            staff: String,
            readyInMinutes: Int?,
            cashCollectionOperationId: UUID? = null,
        ): String = JsonCodec.mapper.writeValueAsString(
            buildMap {
                // The staff name is always present; the other two keys are left out rather than
                // sent as null.
                put("StaffName", staff)
                readyInMinutes?.takeIf { it in PREP_MINUTES }?.let { put("ReadyInMinutes", it) }
                cashCollectionOperationId?.let { put("CashCollectionOperationId", it.toString()) }
            },
        )

        // Text that is not a valid UUID gives null instead of failing the whole order.
        private fun JsonNode.cashCollectionOperationId(): UUID? =
            text("CashCollectionOperationId")?.let { runCatching { UUID.fromString(it) }.getOrNull() }

        // A missing field, JSON null or any text other than a case-insensitive true reads as
        // false; a JSON boolean true reads as true through its text.
        internal fun JsonNode.flag(key: String) = text(key)?.toBoolean() == true

        /**
         * Parses one order body, or `null` if it doesn't parse.
         */
        @Suppress("TooGenericExceptionCaught")
        internal fun parseOrder(json: String): LiteAppOrder? = runCatching {
            // Unlike parse, this reads only timing and payment fields, so the rider and delivery
            // fields keep the constructor's defaults.
            val node = JsonCodec.mapper.readTree(json)
            LiteAppOrder(
                order = JsonCodec.decodeOrderRequest(json),
                etaAt = node.time("EtaAt"),
                awaitingCounterPayment = node.flag("AwaitingCounterPayment"),
                paidAtCounter = node.flag("PaidAtCounter"),
                paidAtCounterAt = node.time("PaidAtCounterAt"),
                paymentVerifiedAt = node.time("PaymentVerifiedAt"),
                kitchenReadyInMinutes = node.text("KitchenReadyInMinutes")?.toIntOrNull(),
                payBy = node.time("PayBy"),
                cashCollectionOperationId = node.cashCollectionOperationId(),
            )
        }.getOrNull()

        /**
         * Parses one `/api/lite/fnb-app-orders/settings` body; missing fields take their defaults.
         */
        internal fun parseListing(node: JsonNode): FnbListing {
            // Every flag goes through text, so both JSON booleans and "true" or "false" strings
            // are accepted.
            val enabled = node.text("Enabled")?.toBoolean() ?: false
            val listed = node.text("Listed")?.toBoolean() ?: false
            val prepMinutes = node.text("PrepMinutes")?.toIntOrNull() ?: 15
            val pickup = node.text("Pickup")?.toBoolean() ?: true
            val delivery = node.text("Delivery")?.toBoolean() ?: true
            // The value is truncated toward zero, so 4.7 becomes 4; it defaults to 3 when missing
            // or not numeric.
            val maxKm = node.text("MaxKm")?.toDoubleOrNull()?.toInt() ?: 3
            // `Products` may be a count or a list.
            val products = node.get("Products") ?: node.get("products")
            // An array gives its size. Otherwise asInt is used, so "12" as text gives 12, while
            // non-numeric text or JSON null gives 0.
            val productCount = products?.let { if (it.isArray) it.size() else it.asInt() } ?: 0
            // Payment methods are kept as their text.
            val paymentsNode = node.get("Payments") ?: node.get("payments")
            // A non-array value is ignored and gives an empty list.
            val payments = paymentsNode?.takeIf { it.isArray }?.map { it.asText() } ?: emptyList()
            val deliveryNode = node.get("DeliveryPayments") ?: node.get("deliveryPayments")
            val deliveryPayments = deliveryNode?.takeIf { it.isArray }?.map { it.asText() } ?: emptyList()
            val hasQr = node.text("HasQr")?.toBoolean() ?: false
            val selfDelivery = node.text("SelfDelivery")?.toBoolean() ?: false
            // The arguments are positional, so their order must match FnbListing's constructor.
            return FnbListing(enabled, listed, prepMinutes, pickup, delivery, maxKm, productCount, payments, deliveryPayments, hasQr, selfDelivery)
        }

        /** Parses one shop-status / control body; missing fields take their defaults. */
        internal fun parseStatus(node: JsonNode): LiteShopStatus {
            // Without a TakingOrders field the shop reads as not taking orders, and PauseMinutes
            // defaults to 30.
            val taking = node.text("TakingOrders")?.toBoolean() ?: false
            val pausedUntil = node.time("PausedUntil")
            val pausedForMisses = node.text("PausedForMisses")?.toBoolean() ?: false
            val pauseMinutes = node.text("PauseMinutes")?.toIntOrNull() ?: 30
            return LiteShopStatus(taking, pausedUntil, pausedForMisses, pauseMinutes)
        }

        // Reads a field by its key, falling back to the key with a lower-case first letter; JSON null reads as null.
        private fun JsonNode.text(key: String): String? =
            (get(key) ?: get(key.replaceFirstChar { it.lowercase(Locale.ROOT) }))
                ?.takeUnless { it.isNull }
                ?.asText()

        // Only ISO-8601 text with an offset parses, so a time without an offset, or any other
        // text, gives null.
        private fun JsonNode.time(key: String): OffsetDateTime? =
            text(key)?.let { runCatching { OffsetDateTime.parse(it) }.getOrNull() }
    }
}
