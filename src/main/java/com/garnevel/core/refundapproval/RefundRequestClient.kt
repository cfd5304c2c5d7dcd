/*
 * Talks to the refund-request HTTP endpoints on behalf of a till: it sends requests, fetches the
 * latest request for a receipt, lists open requests, and completes a request with its returned
 * receipt. Every network round trip goes through exchange, which runs one blocking OkHttp call
 * with the bearer token and reduces a failure to null. submit and latestForReceipt turn the reply
 * into a RefundRequestAnswer through call, while open and reserve read the Reply themselves.
 * Response bodies are parsed by toInfo, which matches field names regardless of case and drops any
 * record that lacks a usable id.
 */
package com.garnevel.core.refundapproval

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.garnevel.core.model.EMPTY_UUID
import java.io.IOException
import java.math.BigDecimal
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Terminál oldali kliens a refund-kérvényekhez; a terminál a
 * `/api/terminal-refund-requests/...` végpontokkal beszél.
 */
class RefundRequestClient(
    baseUrl: String,
    private val token: String,
    private val http: OkHttpClient = OkHttpClient(),
) {
    private val base = baseUrl.trimEnd('/')

    /**
     * One mapper both builds the request bodies and parses the responses.
     */
    private val mapper = ObjectMapper()

    private val json = "application/json; charset=utf-8".toMediaType()

    /**
     * Refund-kérvény beküldése (`POST /api/terminal-refund-requests`): a fej a nyugta és
     * a kassza azonosítóit, az `Items` a visszatérítendő sorokat hordozza.
     */
    suspend fun submit(draft: RefundRequestDraft): RefundRequestAnswer {
        // The body uses PascalCase keys, while toInfo looks up camelCase names; the
        // case-insensitive ci lookup accepts either spelling in responses.
        val b = mapper.createObjectNode()
        b.put("RefundRequestId", draft.id.toString())
        b.put("ReceiptId", draft.receiptId.toString())
        b.put("ReceiptNo", draft.receiptNo)
        b.put("TillId", draft.tillId.toString())
        b.put("TillNo", draft.tillNo)
        b.put("CashierId", draft.cashierId.toString())
        b.put("Cashier", draft.cashier)
        b.put("Reason", draft.reason)
        // When no refund method is set, the key is still sent with an explicit JSON null rather
        // than left out.
        if (draft.refundMethod != null) b.put("RefundMethod", draft.refundMethod) else b.putNull("RefundMethod")
        b.put("Amount", draft.amount)
        val items = b.putArray("Items")
        draft.lines.forEach { li ->
            items.addObject().run {
                put("LineItemId", li.lineItemId.toString())
                put("ProductId", li.productId.toString())
                put("Description", li.description)
                put("Quantity", li.quantity)
                put("Amount", li.amount)
            }
        }
        // The builder stays unbuilt so that authorized can add the headers inside exchange before
        // build().
        val req = Request.Builder()
            .url("$base/api/terminal-refund-requests")
            .post(mapper.writeValueAsString(b).toRequestBody(json))
        return call(req)
    }

    /** A nyugtához tartozó legutóbbi kérvény lekérdezése. */
    suspend fun latestForReceipt(receiptId: UUID): RefundRequestAnswer {
        val req = Request.Builder().url("$base/api/terminal-refund-requests/by-receipt/$receiptId").get()
        return call(req)
    }

    /** A nyitott kérvények állapota bizonylatazonosítóra kulcsolva; hiba vagy nem-tömb válasz esetén null. */
    suspend fun open(): Map<UUID, RefundRequestInfo>? = withContext(Dispatchers.IO) {
        // A null Reply means a network-level failure, so open returns null.
        val r = exchange(Request.Builder().url("$base/api/terminal-refund-requests/open").get()) ?: return@withContext null
        // A non-2xx status or a blank body also gives null, the same result as a failure.
        if (r.code !in 200..299 || r.text.isNullOrBlank()) return@withContext null
        runCatching {
            val node = mapper.readTree(r.text)
            // A body that is not an array gives null, and elements that toInfo rejects are
            // skipped. Because associateBy keeps the last entry, the request whose id sorts last
            // as a string wins when two requests share a receipt.
            if (!node.isArray) null
            else node.asSequence()
                .mapNotNull { toInfo(it) }
                .sortedBy { it.id.toString() }            // ütközésnél determinista legyen a winner
                .associateBy { it.receiptId }
        }.getOrNull()
    }

    /**
     * Kérvény lezárása a visszatérítés bizonylatával:
     * `POST /api/terminal-refund-requests/{id}/complete` + `{ ReturnedReceiptId }`.
     * 2xx → `RESERVED`, 409/404 → `REFUSED`, minden más (hálózati hiba is) `PROBLEM`.
     */
    suspend fun reserve(requestId: UUID, returnedReceiptId: UUID): RefundReserveAnswer =
        withContext(Dispatchers.IO) {
            val b = mapper.createObjectNode().put("ReturnedReceiptId", returnedReceiptId.toString())
            val req = Request.Builder()
                .url("$base/api/terminal-refund-requests/$requestId/complete")
                .post(mapper.writeValueAsString(b).toRequestBody(json))
            // With no reply there is no status to report, so the outcome is PROBLEM with OFFLINE
            // and both info and httpStatus null.
            val r = exchange(req)
                ?: return@withContext RefundReserveAnswer(RefundReserveOutcome.PROBLEM, null, RefundRequestProblem.OFFLINE, null)
            // Info is parsed from any non-blank body whatever the status, and is null if parsing
            // fails. Only RESERVED and REFUSED pass it on.
            val info = r.text?.takeIf { it.isNotBlank() }?.let { runCatching { toInfo(mapper.readTree(it)) }.getOrNull() }
            when (r.code) {
                in 200..299 -> RefundReserveAnswer(RefundReserveOutcome.RESERVED, info, null, null)
                // 409 és 404: a szerver elutasította a lezárást.
                409, 404 -> RefundReserveAnswer(RefundReserveOutcome.REFUSED, info, null, null)
                else -> RefundReserveAnswer(
                    RefundReserveOutcome.PROBLEM,
                    problem = (when {
                        // For example, 403 gives UNAUTHORIZED and 500 gives SERVER_ERROR, each
                        // with its status code.
                        r.code == 401 || r.code == 403 -> RefundRequestProblem.UNAUTHORIZED
                        else -> RefundRequestProblem.SERVER_ERROR
                    }),
                    httpStatus = r.code
                )
            }
        }

    /**
     * Only submit and latestForReceipt use call. The order of the branches matters: an empty 2xx
     * is checked first, then 404, then a body that can be parsed.
     */
    private suspend fun call(req: Request.Builder): RefundRequestAnswer = withContext(Dispatchers.IO) {
        val r = exchange(req) ?: return@withContext RefundRequestAnswer(false, null, false, RefundRequestProblem.OFFLINE, null)
        when {
            // A 2xx with no body counts as success with no info.
            r.code == 204 || (r.code in 200..299 && r.text.isNullOrBlank()) ->
                RefundRequestAnswer(true, null, false, null, null)
            // A 404 is also a success with no info, but it sets the third flag, which separates it
            // from the empty 2xx case.
            r.code == 404 ->
                RefundRequestAnswer(true, null, true, null, null)
            (r.code in 200..299 || r.code == 409) && !r.text.isNullOrBlank() -> {
                // A 409 with a readable body is treated like a 2xx and carries its info. A body
                // that cannot be parsed, even with a 2xx status, gives SERVER_ERROR together with
                // that status.
                val info = runCatching { toInfo(mapper.readTree(r.text)) }.getOrNull()
                if (info != null) RefundRequestAnswer(true, info, false, null, null)
                else fail(RefundRequestProblem.SERVER_ERROR, r.code)
            }
            else -> fail(
                when {
                    r.code == 401 || r.code == 403 -> RefundRequestProblem.UNAUTHORIZED
                    else -> RefundRequestProblem.SERVER_ERROR
                },
                r.code
            )
        }
    }

    // Egyetlen körútja a drótnak: a hálózati hiba null (offline), minden más válasz
    // (sikeres, 4xx, 5xx) a tényeivel érkezik — az értelmezés a caller dolga.
    private class Reply(val code: Int, val text: String?)

    /**
     * execute() blocks, so every caller wraps exchange in withContext(Dispatchers.IO). If reading
     * the body fails, the status is kept and the text is null; use() closes the response.
     */
    private fun exchange(req: Request.Builder): Reply? = try {
        http.newCall(authorized(req).build()).execute().use { resp ->
            Reply(resp.code, runCatching { resp.body?.string() }.getOrNull())
        }
    } catch (e: CancellationException) {
        // Cancellation is rethrown so that the coroutine stops instead of the cancellation being
        // reported as offline.
        throw e
    } catch (e: IOException) {
        null
    } catch (e: RuntimeException) {
        // Runtime errors raised while building or running the call are also reported as offline.
        null
    }

    private fun fail(problem: RefundRequestProblem, code: Int) =
        RefundRequestAnswer(false, null, false, problem, code)

    /**
     * This mutates the builder it is given and returns that same builder.
     */
    private fun authorized(r: Request.Builder): Request.Builder {
        r.header("Authorization", "Bearer $token").header("Accept", "application/json")
        return r
    }

    // ALapértelmezett azt jelenti, hogy nem érkezett meg érvényesen az adat
    private fun toInfo(n: JsonNode): RefundRequestInfo? {
        // Both ids are required, and either one falling back to EMPTY_UUID rejects the whole
        // record.
        val id = uuid(n, "refundRequestId")
        val receiptId = uuid(n, "receiptId")
        if (id == EMPTY_UUID || receiptId == EMPTY_UUID) return null
        // A missing items field becomes a null node with no elements, which gives an empty map.
        // Lines without a valid lineItemId are dropped, and for a repeated id the last quantity
        // wins.
        val lines = ci(n, "items").associate { uuid(it, "lineItemId") to dec(it, "quantity") }.filterKeys { it != EMPTY_UUID }
        val returned = uuid(n, "returnedReceiptId").takeIf { it != EMPTY_UUID }
        // A missing or blank status defaults to "Pending", reason defaults to "", and a blank
        // decidedBy becomes null.
        return RefundRequestInfo(id, receiptId, ci(n, "status").asText("").ifBlank { "Pending" },
            dec(n, "amount"), ci(n, "reason").asText(""), ci(n, "decidedBy").asText("").takeIf { it.isNotBlank() },
            lines, returned)
    }

    /**
     * ci returns a null node for a missing field, so asText gives its default and the chain never
     * needs null checks. A text that is not a valid UUID falls back to EMPTY_UUID.
     */
    private fun uuid(n: JsonNode, f: String) = ci(n, f).asText("").takeIf { it.isNotBlank() }?.let { runCatching { UUID.fromString(it) }.getOrNull() } ?: EMPTY_UUID
    /**
     * A missing field reads as "0", and text that is not a number, such as "abc", becomes ZERO;
     * "12.50" becomes 12.50.
     */
    private fun dec(n: JsonNode, f: String) = ci(n, f).asText("0").toBigDecimalOrNull() ?: BigDecimal.ZERO

    /** Kis-/nagybetűtűrő tagválasztás; ha nincs ilyen tag, null-csomópont. */
    private fun ci(n: JsonNode, f: String): JsonNode =
        n.get(f) ?: n.fieldNames().asSequence().firstOrNull { it.lowercase(Locale.ROOT) == f.lowercase(Locale.ROOT) }?.let { n.get(it) }
        ?: mapper.nodeFactory.nullNode()
}
