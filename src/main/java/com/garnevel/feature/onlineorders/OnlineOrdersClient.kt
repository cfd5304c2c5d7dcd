/*
 * Implements the online order-request API as blocking OkHttp calls moved onto the IO dispatcher,
 * each sending a bearer token and a JSON Accept header from one shared request builder. Reads
 * never throw: `today` and `get` return null, `riders` an empty list, and `paymentSlip` null when
 * the call or the decoding fails. Status actions go through one `post` helper that turns a non-2xx
 * reply into a failed `Result`, with a message shaped by `failure`. `paidCollected` is the one
 * action that can issue a second request: some 404 and 409 replies make it call `complete`
 * instead. Response decoding tolerates several JSON shapes, including bare arrays, `value`/`Value`
 * wrappers and single objects.
 */
package com.garnevel.feature.onlineorders

import com.fasterxml.jackson.databind.JsonNode
import com.garnevel.core.fnbui.OnlineRequestException
import com.garnevel.core.model.OrderRejectReason
import com.garnevel.core.model.OrderRequest
import com.garnevel.core.model.OrderRequestStatus
import com.garnevel.core.wire.JsonCodec
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * [OnlineOrdersApi] over HTTP with OkHttp. Decoding is fail-soft; only `paid-collected`'s
 * 404/409 fall back to `complete` (see [paidCollectedFallsBack]).
 */
class OnlineOrdersClient(
    baseUrl: String,
    private val token: String,
    private val http: OkHttpClient = OkHttpClient(),
    private val retainFailureDiagnostics: Boolean = false,
) : OnlineOrdersApi {
    private val base = baseUrl.trimEnd('/')
    private val mapper = JsonCodec.mapper
    private val root = "$base/api/fb/order-requests"

    /**
     * A non-2xx status, a thrown exception or an unrecognised body all give null, so callers can
     * tell a failed fetch from an empty list. Duplicate `orderRequestId`s keep only their first
     * occurrence.
     */
    override suspend fun today(storeId: UUID?): List<OrderRequest>? = withContext(Dispatchers.IO) {
        val url = if (storeId == null) "$root/today" else "$root/today?storeId=$storeId"
        runCatching {
            // `use` closes the response whether the block returns or throws.
            http.newCall(builder(url).get().build()).execute().use { r ->
                if (!r.isSuccessful) return@use null
                parseMany(r.body?.string())?.distinctBy { it.orderRequestId }
            }
        }.getOrNull()
    }

    /**
     * Gives null for a failed call, a non-2xx status, or a body that `parseOne` cannot decode.
     */
    override suspend fun get(orderRequestId: UUID): OrderRequest? = withContext(Dispatchers.IO) {
        runCatching {
            http.newCall(builder("$root/$orderRequestId").get().build()).execute().use { r ->
                if (!r.isSuccessful) null else parseOne(r.body?.string())
            }
        }.getOrNull()
    }

    /**
     * Every failure is flattened to an empty list, so a failed call is indistinguishable from
     * having no riders.
     */
    override suspend fun riders(): List<OnlineRider> = withContext(Dispatchers.IO) {
        runCatching {
            http.newCall(builder("$root/riders").get().build()).execute().use { r ->
                if (!r.isSuccessful) return@use emptyList<OnlineRider>()
                val text = r.body?.string()?.takeIf { it.isNotBlank() } ?: return@use emptyList<OnlineRider>()
                // Accepts either a bare array or an object wrapping the array under `value`.
                val arr = mapper.readTree(text).let { if (it.has("value")) it.get("value") else it }
                arr.mapNotNull { e ->
                    val riderId = runCatching { UUID.fromString(e.get("riderId")?.asText() ?: e.get("RiderId")?.asText() ?: return@mapNotNull null) }.getOrNull() ?: return@mapNotNull null
                    // A missing name becomes "", but a missing telephone stays null.
                    OnlineRider(
                        riderId = riderId,
                        name = e.get("name")?.asText() ?: e.get("Name")?.asText().orEmpty(),
                        telephone = e.get("telephone")?.asText() ?: e.get("Telephone")?.asText(),
                    )
                }
            }
        }.getOrDefault(emptyList())
    }

    /**
     * Actions without a payload post the empty JSON object `{}`.
     */
    override suspend fun accept(orderRequestId: UUID): Result<Unit> = post("$root/$orderRequestId/accept")
    override suspend fun reject(orderRequestId: UUID, reason: String): Result<Unit> =
        post("$root/$orderRequestId/reject", reasonBody(reason))
    override suspend fun preparing(orderRequestId: UUID): Result<Unit> = post("$root/$orderRequestId/preparing")
    override suspend fun ready(orderRequestId: UUID): Result<Unit> = post("$root/$orderRequestId/ready")
    override suspend fun dispatch(orderRequestId: UUID): Result<Unit> = post("$root/$orderRequestId/dispatch")
    override suspend fun deliver(orderRequestId: UUID): Result<Unit> = post("$root/$orderRequestId/deliver")
    override suspend fun complete(orderRequestId: UUID): Result<Unit> = post("$root/$orderRequestId/complete")
    override suspend fun cancel(orderRequestId: UUID, reason: String): Result<Unit> =
        post("$root/$orderRequestId/cancel", reasonBody(reason))

    /**
     * Makes the first call inside `runCatching`: a 2xx gives true, a fallback status gives false,
     * and anything else throws into a failure.
     */
    override suspend fun paidCollected(orderRequestId: UUID, staff: String): Result<Unit> {
        val ok = withContext(Dispatchers.IO) {
            runCatching {
                // Sends `{"StaffName": staff}`.
                val body = mapper.writeValueAsString(mapper.createObjectNode().put("StaffName", staff))
                val req = builder("$root/$orderRequestId/paid-collected").post(body.toRequestBody(JSON)).build()
                http.newCall(req).execute().use { r ->
                    if (r.isSuccessful) true
                    else {
                        // The body is read only on failure, because `paidCollectedFallsBack` and
                        // `failure` both need it.
                        val text = r.body?.string().orEmpty()
                        if (paidCollectedFallsBack(r.code, text)) false
                        else throw failure(r.code, text)
                    }
                }
            }
        }
        // False triggers `complete` after the IO block has ended. For example, a 409 with
        // `{"Reason":"NotCollectable"}` turns into a POST to `/complete`, and that call's result
        // becomes the result here.
        return ok.fold(
            onSuccess = { if (it) Result.success(Unit) else complete(orderRequestId) },
            onFailure = { Result.failure(it) },
        )
    }

    /**
     * This endpoint takes the key `Staff`, unlike `StaffName` in `paidCollected`.
     */
    override suspend fun paymentReceived(orderRequestId: UUID, cashier: String): Result<Unit> =
        post("$root/$orderRequestId/payment-received", mapper.writeValueAsString(mapper.createObjectNode().put("Staff", cashier)))

    /**
     * This `header` call replaces the JSON Accept set by `builder`. The image bytes come back raw,
     * or null on any failure.
     */
    override suspend fun paymentSlip(orderRequestId: UUID): ByteArray? = withContext(Dispatchers.IO) {
        runCatching {
            http.newCall(builder("$root/$orderRequestId/payment-proof").header("Accept", "image/*").get().build())
                .execute().use { r -> if (r.isSuccessful) r.body?.bytes() else null }
        }.getOrNull()
    }

    override suspend fun attachPaymentSlip(orderRequestId: UUID, image: ByteArray, mimeType: String, cashier: String): Result<Unit> =
        withContext(Dispatchers.IO) {
            runCatching {
                // `addQueryParameter` percent-encodes the cashier name. A URL that cannot be
                // parsed throws and becomes a failed `Result`.
                val url = "$root/$orderRequestId/payment-proof".toHttpUrl().newBuilder()
                    .addQueryParameter("staff", cashier).build().toString()
                // The caller's MIME type becomes the body's content type. A malformed type makes
                // `toMediaType` throw, which is captured as a failure.
                val req = builder(url).post(image.toRequestBody(mimeType.toMediaType())).build()
                http.newCall(req).execute().use { r ->
                    if (!r.isSuccessful) {
                        val text = r.body?.string().orEmpty()
                        throw failure(r.code, text)
                    }
                }
            }
        }

    /**
     * Jackson writes a null telephone as a JSON null field. `Provider` is always the literal
     * `OwnRider`.
     */
    override suspend fun assignRider(orderRequestId: UUID, rider: OnlineRider): Result<Unit> = post(
        "$root/$orderRequestId/assign-rider",
        mapper.writeValueAsString(
            mapper.createObjectNode()
                .put("RiderId", rider.riderId.toString())
                .put("RiderName", rider.name)
                .put("RiderPhone", rider.telephone)
                .put("Provider", "OwnRider"),
        ),
    )

    /**
     * The target status is sent by its enum constant name.
     */
    override suspend fun advance(orderRequestId: UUID, to: OrderRequestStatus): Result<Unit> =
        post("$root/$orderRequestId/advance", mapper.writeValueAsString(mapper.createObjectNode().put("To", to.name)))

    override suspend fun undo(orderRequestId: UUID): Result<Unit> = post("$root/$orderRequestId/undo")

    /**
     * This reject overload sends both `ReasonCode` and `Reason`, with a null note written as JSON
     * null. The other overload sends only `Reason`.
     */
    override suspend fun reject(orderRequestId: UUID, code: OrderRejectReason, note: String?): Result<Unit> = post(
        "$root/$orderRequestId/reject",
        mapper.writeValueAsString(mapper.createObjectNode().put("ReasonCode", code.name).put("Reason", note)),
    )

    private fun reasonBody(reason: String): String =
        mapper.writeValueAsString(mapper.createObjectNode().put("Reason", reason))

    /**
     * Network exceptions and non-2xx replies both surface as `Result.failure`, and any 2xx is
     * `Result.success(Unit)`.
     */
    private suspend fun post(url: String, jsonBody: String = "{}"): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            http.newCall(builder(url).post(jsonBody.toRequestBody(JSON)).build()).execute().use { r ->
                if (!r.isSuccessful) {
                    val text = r.body?.string().orEmpty()
                    throw failure(r.code, text)
                }
            }
        }
    }

    /**
     * With diagnostics retained, the full body goes to `OnlineRequestException` with the status
     * code. Otherwise, a reply of 500 with an empty body reads `HTTP 500`, and a body of `"Order
     * locked"` loses its quotes. The quotes are stripped only when both survive the 200-character
     * cut.
     */
    private fun failure(code: Int, body: String): Throwable =
        if (retainFailureDiagnostics) OnlineRequestException(code, body.removeSurrounding("\""))
        else {
            // Short, trimmed excerpt of the body; the status code when it is empty.
            val snippet = body.take(200).trim()
            IllegalStateException(if (snippet.isBlank()) "HTTP $code" else snippet.removeSurrounding("\""))
        }

    /**
     * Each request built here carries the bearer token and a JSON Accept header.
     */
    private fun builder(url: String): Request.Builder {
        val rb = Request.Builder()
            .url(url)
            .header("Authorization", "Bearer $token")
            .header("Accept", "application/json")
        return rb
    }

    /**
     * A blank body or the literal `null` gives null.
     */
    private fun parseOne(bodyText: String?): OrderRequest? {
        val text = bodyText?.takeIf { it.isNotBlank() && it.trim() != "null" } ?: return null
        return runCatching {
            val node = mapper.readTree(text)
            // The target is an object holding `OrderRequestId`, the first element of an array, or
            // the first element of a `value` array. Any other shape yields null.
            val target =
                if (node.isObject && node.has("OrderRequestId")) node
                else if (node.isArray) node.firstOrNull()
                else node.get("value")?.takeIf { it.isArray }?.firstOrNull()
            // The chosen node is re-serialised so that `JsonCodec.decodeOrderRequest` can decode
            // it from a string.
            target?.let { JsonCodec.decodeOrderRequest(mapper.writeValueAsString(it)) }
        }.getOrNull()
    }

    /**
     * Null means the body was blank or of no known shape, while an empty array yields an empty
     * list.
     */
    private fun parseMany(bodyText: String?): List<OrderRequest>? {
        val text = bodyText?.takeIf { it.isNotBlank() } ?: return null
        return runCatching {
            val node = mapper.readTree(text)
            val array: List<JsonNode>? = when {
                node.isArray -> node.toList()
                node.get("value")?.isArray == true -> node.get("value").toList()
                node.get("Value")?.isArray == true -> node.get("Value").toList()
                // A single order object is treated as a one-element list.
                node.isObject && node.has("OrderRequestId") -> listOf(node)
                else -> null
            }
            // Fail-soft PER ITEM: one odd row must not blank the whole queue.
            array?.mapNotNull { runCatching { JsonCodec.decodeOrderRequest(mapper.writeValueAsString(it)) }.getOrNull() }
        }.getOrNull()
    }

    companion object {
        private val JSON = "application/json; charset=utf-8".toMediaType()

        /**
         * Whether a failed mark-paid-collected falls back to `complete`:
         *   - 404 whose body does not contain `NotFound`;
         *   - 409 whose body has `Reason:"NotCollectable"`.
         * Every other failure is surfaced.
         */
        internal fun paidCollectedFallsBack(code: Int, body: String): Boolean = when (code) {
            // This is a substring test, so a 404 body mentioning `NotFound` anywhere is surfaced,
            // while a 404 with an empty body falls back.
            404 -> !body.contains("NotFound")
            // Any other reason, or a body that is not JSON, is surfaced.
            409 -> reasonOf(body) == "NotCollectable"
            else -> false
        }

        /**
         * Reads `Reason` before `reason`, so `{"reason":"NotCollectable"}` also yields
         * `NotCollectable`. A body that is not JSON yields null.
         */
        private fun reasonOf(body: String): String? = runCatching {
            val o = JsonCodec.mapper.readTree(body)
            (o?.get("Reason") ?: o?.get("reason"))?.asText()
        }.getOrNull()
    }
}
