/*
 * Sends a store counter's order-request actions to a remote HTTP API and reads back its JSON
 * lists: proposals, rejections, swap options, refunds, rider cash and its handovers, goodwill
 * credits and refund slips. Every call goes through request, which builds the URL under root, adds
 * the bearer token, runs the blocking OkHttp call on the IO dispatcher and returns the body text
 * or throws. Outgoing bodies are serialised with the shared JsonCodec mapper. List responses are
 * parsed as JSON trees and mapped entry by entry.
 */
package com.garnevel.core.fnbui

import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.garnevel.core.khaimedia.MediaFailure
import com.garnevel.core.khaimedia.goodwillRefusalResource
import com.garnevel.core.model.KhaiDecision
import com.garnevel.core.model.KhaiSwap
import com.garnevel.core.model.OrderRequest
import com.garnevel.core.wire.JsonCodec
import com.garnevel.core.wire.KhaiCounterWire
import java.math.BigDecimal
import java.util.UUID
import kotlin.io.use
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

internal class HttpKhaiCounterClient(
    baseUrl: String,
    private val token: String,
    private val http: OkHttpClient,
    private val retainFailureDiagnostics: Boolean = false
) : KhaiCounterClient {
    private val root = baseUrl.trimEnd('/') + "/api/fb/order-requests"
    private val mapper: ObjectMapper = JsonCodec.mapper
    /**
     * A request is a POST only when a body is given; otherwise OkHttp sends a GET. On success it
     * returns the body text, which is empty when there is no body.
     */
    private suspend fun request(path: String, body: RequestBody? = null): String = withContext(Dispatchers.IO) {
        val builder = Request.Builder().url("$root/$path").header("Authorization", "Bearer $token").header("Accept", "application/json")
        body?.let { builder.post(it) }
        http.newCall(builder.build()).execute().use { response ->
            val text = response.body?.string().orEmpty()
            // Goodwill refusals are reported as MediaFailure only when the error body parses and
            // its Code is one goodwillRefusalResource recognises. Unparseable or unknown bodies
            // fall through to the generic failures below.
            if (!response.isSuccessful && path.endsWith("/goodwill")) {
                val code = try {
                    mapper.readTree(text)?.path("Code")?.asText()
                } catch (e: JsonProcessingException) {
                    null
                }
                if (code != null && goodwillRefusalResource(code) != null) throw MediaFailure(response.code, code)
            }
            // With diagnostics on, the whole error text travels in OnlineRequestException.
            // Otherwise the message is cut to 300 characters, or becomes "HTTP 503"-style text
            // when blank.
            if (!response.isSuccessful && retainFailureDiagnostics) {
                throw OnlineRequestException(response.code, text.removeSurrounding("\""))
            }
            if (!response.isSuccessful) throw IllegalStateException(text.take(300).removeSurrounding("\"").ifBlank { "HTTP ${response.code}" })
            text
        }
    }
    private suspend fun post(path: String, body: Any) {
        request(path, mapper.writeValueAsString(body).toRequestBody(JSON))
    }
    override suspend fun propose(
        order: OrderRequest,
        lines: List<KhaiDecision>,
        note: String?,
        soldOut: Set<UUID>,
        staff: String
    ) {
        // A null note is sent as an empty string, and the proposal body comes ready-serialised
        // from KhaiCounterWire.
        request("${order.orderRequestId}/propose-changes", KhaiCounterWire.proposal(order, lines, note.orEmpty(), soldOut, staff).toRequestBody(JSON))
    }
    override suspend fun reject(id: UUID, code: String, note: String?, soldOut: Set<UUID>) =
        post("$id/reject", mapOf("ReasonCode" to code, "Note" to note, "SoldOutProductIds" to soldOut))
    /**
     * Array entries for which KhaiCounterWire.swap returns null are dropped rather than failing
     * the whole list.
     */
    override suspend fun swaps(store: UUID, product: UUID): List<KhaiSwap> =
        mapper.readTree(request("swap-options?storeId=$store&productId=$product")).mapNotNull(KhaiCounterWire::swap)
    override suspend fun refunds(store: UUID): List<OrderRequest> =
        mapper.readTree(request("refunds?storeId=$store")).map { JsonCodec.decodeOrderRequest(it.toString()) }
    override suspend fun riderCash(store: UUID): List<RiderCash> =
        mapper.readTree(request("rider-cash?storeId=$store")).map { rider ->
            RiderCash(
                id = UUID.fromString(rider.path("RiderId").asText()),
                name = rider.path("RiderName").asText(),
                heldSen = rider.path("CashHeldSen").asLong(),
                handovers = rider.path("Handovers").map { h ->
                    RiderCashHandover(
                        id = UUID.fromString(h.path("HandoverId").asText()),
                        amountSen = h.path("AmountSen").asLong(),
                        declaredAt = h.path("DeclaredAt").asText(),
                        receivedAt = h.path("ReceivedAt").asText(null),
                        receivedBy = h.path("ReceivedBy").asText(null)
                    )
                }
            )
        }
    override suspend fun receiveRiderCash(store: UUID, rider: UUID, handover: UUID, staff: String) =
        post("rider-cash/$rider/$handover/received?storeId=$store", mapOf("Staff" to staff))
    override suspend fun goodwill(id: UUID, amount: BigDecimal, note: String, staff: String) =
        post("$id/goodwill", mapOf("Amount" to amount, "Note" to note, "Staff" to staff))
    /**
     * The overloads differ only in the extra keys sent: ClientOperationId, and then StaffPin,
     * which is serialised as null when absent.
     */
    override suspend fun goodwill(id: UUID, amount: BigDecimal, note: String, staff: String, clientOperationId: UUID) =
        post("$id/goodwill", mapOf("Amount" to amount, "Note" to note, "Staff" to staff, "ClientOperationId" to clientOperationId))
    override suspend fun goodwill(
        id: UUID,
        amount: BigDecimal,
        note: String,
        staff: String,
        clientOperationId: UUID,
        staffPin: String?
    ) = post(
        "$id/goodwill",
        mapOf("Amount" to amount, "Note" to note, "Staff" to staff, "ClientOperationId" to clientOperationId, "StaffPin" to staffPin)
    )
    override suspend fun slip(id: UUID, bytes: ByteArray, mime: String, staff: String) {
        // The slip must hold 1 to 8,388,608 bytes (8 MiB); anything else throws
        // IllegalArgumentException before any network call.
        require(bytes.isNotEmpty() && bytes.size <= 8 * 1024 * 1024)
        // The full URL is built only so the staff query value gets encoded, e.g. "A B" becomes
        // "A%20B". The root prefix is then stripped because request adds it back.
        val url = "$root/$id/refund-slip".toHttpUrl().newBuilder().addQueryParameter("staff", staff).build().toString()
            .removePrefix("$root/")
        request(url, bytes.toRequestBody(mime.toMediaType()))
    }
    private companion object { val JSON = "application/json; charset=utf-8".toMediaType() }
}
