package com.garnevel.feature.waiter.net

import com.garnevel.core.model.EMPTY_UUID
import com.garnevel.core.model.Ticket
import com.garnevel.core.wire.JsonCodec
import okhttp3.OkHttpClient

/**
 * Write-back of tickets from the waiter device to the REST API.
 * Two endpoints:
 *  - `POST /api/tickets`  — insert a new ticket
 *  - `PUT /api/tickets/{id}` — overwrite an existing ticket
 *
 * Both carry the wire-JSON body produced by [JsonCodec.encodeTicket].
 */
class TicketWriteClient(
    baseUrl: String,
    token: String,
    http: OkHttpClient = OkHttpClient(),
) : WaiterRestClient(baseUrl, token, http) {

    /** Insert [ticket]. */
    suspend fun create(ticket: Ticket): Result<Unit> {
        // The body is built from a copy, so the caller's ticket keeps its null voucher ids.
        val req = builder("$base/api/tickets")
            .post(jsonBody(encodeForApi(ticket)))
        return sendUnit(req)
    }

    /** Overwrite [ticket] at `/api/tickets/{ticket.ticketId}`. */
    suspend fun update(ticket: Ticket): Result<Unit> {
        // Path id and body come from the same ticket, and encoding only rewrites the voucher ids,
        // so the URL and the JSON always name the same ticket.
        val req = builder("$base/api/tickets/${ticket.ticketId}")
            .put(jsonBody(encodeForApi(ticket)))
        return sendUnit(req)
    }

    /**
     * Encode [ticket] for the API; missing shopping-voucher UUIDs are sent
     * as [EMPTY_UUID].
     */
    private fun encodeForApi(ticket: Ticket): String = JsonCodec.encodeTicket(
        ticket.copy(
            shoppingVoucherOperationId = ticket.shoppingVoucherOperationId ?: EMPTY_UUID,
            shoppingVoucherReceiptId = ticket.shoppingVoucherReceiptId ?: EMPTY_UUID,
        ),
    )

    /** Convenience: pick CREATE or UPDATE based on [isNew]. */
    suspend fun upsert(ticket: Ticket, isNew: Boolean): Result<Unit> =
        if (isNew) create(ticket) else update(ticket)
}
