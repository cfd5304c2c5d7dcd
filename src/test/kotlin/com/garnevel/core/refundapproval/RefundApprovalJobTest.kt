package com.garnevel.core.refundapproval

import com.garnevel.core.model.Receipt
import com.garnevel.core.model.SalesTill
import java.math.BigDecimal
import java.time.LocalDate
import java.util.UUID
import kotlinx.coroutines.runBlocking
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * A refund that needs the back office's approval: asked for, held while it waits, paid once
 * approved under one reserved reference, and never paid twice on this device.
 */
@RunWith(RobolectricTestRunner::class)
class RefundApprovalJobTest {

    /** `/api/terminal-refund-requests` as the back office answers it, one request per receipt. */
    private class BackOffice : Interceptor {
        val requests = mutableMapOf<UUID, JSONObject>()
        val calls = mutableListOf<String>()

        override fun intercept(chain: Interceptor.Chain): Response {
            val req = chain.request()
            val path = req.url.encodedPath
            calls += "${req.method} $path"
            val body = req.body?.let { b -> Buffer().also { b.writeTo(it) }.readUtf8() }
            fun reply(code: Int, text: String = "") = Response.Builder()
                .request(req).protocol(Protocol.HTTP_1_1).code(code).message("x")
                .body(text.toResponseBody("application/json".toMediaType())).build()
            val root = "/api/terminal-refund-requests"
            return when {
                req.method == "POST" && path == root -> {
                    val sent = JSONObject(body!!)
                    val stored = JSONObject()
                        .put("RefundRequestId", sent.getString("RefundRequestId"))
                        .put("ReceiptId", sent.getString("ReceiptId"))
                        .put("Status", "Pending")
                        .put("Amount", sent.getString("Amount"))
                        .put("Reason", sent.getString("Reason"))
                        .put("Items", JSONArray().apply {
                            val items = sent.getJSONArray("Items")
                            for (i in 0 until items.length()) {
                                val it = items.getJSONObject(i)
                                put(JSONObject().put("LineItemId", it.getString("LineItemId")).put("Quantity", it.getString("Quantity")))
                            }
                        })
                    requests[UUID.fromString(sent.getString("ReceiptId"))] = stored
                    reply(201, stored.toString())
                }
                path.startsWith("$root/by-receipt/") -> {
                    val found = requests[UUID.fromString(path.substringAfterLast('/'))]
                    if (found == null) reply(404) else reply(200, found.toString())
                }
                path == "$root/open" -> reply(200, JSONArray(requests.values.filter { it.getString("Status") != "Completed" }).toString())
                req.method == "POST" && path.endsWith("/complete") -> {
                    val id = path.removePrefix("$root/").substringBefore('/')
                    val found = requests.values.firstOrNull { it.getString("RefundRequestId") == id }
                    when {
                        found == null -> reply(404)
                        found.getString("Status") != "Approved" -> reply(409, found.toString())
                        else -> {
                            found.put("Status", "Completed").put("ReturnedReceiptId", JSONObject(body!!).getString("ReturnedReceiptId"))
                            reply(200, found.toString())
                        }
                    }
                }
                else -> reply(404)
            }
        }

        fun decide(receiptId: UUID, status: String) {
            requests.getValue(receiptId).put("Status", status).put("DecidedBy", "Manager")
        }
    }

    @Test
    fun askedHeldApprovedPaidOnce() = runBlocking {
        val office = BackOffice()
        val client = RefundRequestClient("http://backend.test", "token", OkHttpClient.Builder().addInterceptor(office).build())
        val flow = RefundApprovalFlow(client = { client }, mode = { true })
        val line = UUID.randomUUID()
        val receipt = Receipt(receiptId = UUID.randomUUID(), no = "R-0042")
        val till = SalesTill(salesTillId = UUID.randomUUID(), no = "T1", cashierId = UUID.randomUUID(), cashier = "Aina", date = LocalDate.now())

        // Nothing asked yet: the refund is not held, and it goes out as a request.
        var approval = flow.load(receipt.receiptId, RefundApproval())
        assertTrue(approval.mode)
        assertNull(approval.request)
        assertFalse(approval.holdsRefund)
        assertTrue(approval.submitsRequest)

        // The request goes out and waits on a decision; meanwhile the refund is held.
        val requestId = UUID.randomUUID()
        approval = flow.send(
            requestId, receipt, till, "Wrong size", BigDecimal("12.00"),
            listOf(RefundRequestLine(line, UUID.randomUUID(), "Shirt", BigDecimal.ONE, BigDecimal("12.00"))),
            approval,
        )
        assertTrue(approval.waiting)
        assertTrue(approval.holdsRefund)
        assertEquals(requestId, approval.request!!.id)
        assertEquals(setOf(receipt.receiptId), flow.openByReceipt().keys)

        // Approved: no longer held, and the refund must stay inside what was approved.
        office.decide(receipt.receiptId, "Approved")
        approval = flow.load(receipt.receiptId, approval)
        val approved = approval.approved!!
        assertFalse(approval.holdsRefund)
        assertFalse(approval.submitsRequest)
        assertEquals(RefundApprovalCheck.OK, RefundApprovalFlow.check(approved, BigDecimal("12.00"), mapOf(line to BigDecimal.ONE)))
        assertEquals(RefundApprovalCheck.EXCEEDS_AMOUNT, RefundApprovalFlow.check(approved, BigDecimal("12.01"), mapOf(line to BigDecimal.ONE)))
        assertEquals(
            RefundApprovalCheck.LINES_NOT_APPROVED,
            RefundApprovalFlow.check(approved, BigDecimal("5"), mapOf(UUID.randomUUID() to BigDecimal.ONE)),
        )

        // The payment is reserved under one reference before the refund is written, then recorded.
        val refundId = UUID.randomUUID()
        val payout = flow.reservePayout(approved.id, approved, approval) { refundId }
        assertEquals(refundId, payout.refundId)
        assertEquals(approved.id, payout.payable?.id)
        flow.markPaid(approved.id)
        assertTrue("POST /api/terminal-refund-requests/${approved.id}/complete" in office.calls)

        // Asked again, the request reads as done, and a second payment is refused on this device.
        approval = flow.load(receipt.receiptId, approval)
        assertTrue(approval.request!!.isCompleted)
        assertEquals(refundId, approval.request!!.returnedReceiptId)
        val again = flow.reservePayout(approved.id, approved, approval) { UUID.randomUUID() }
        assertNull(again.payable)
        assertTrue(again.approval.request!!.isCompleted)
        assertTrue(flow.openByReceipt().isEmpty())
    }

    @Test
    fun outsideRequestModeNothingIsHeldAndNoServerIsAsked() = runBlocking {
        val office = BackOffice()
        val client = RefundRequestClient("http://backend.test", "token", OkHttpClient.Builder().addInterceptor(office).build())
        val flow = RefundApprovalFlow(client = { client }, mode = { false })
        val approval = flow.load(UUID.randomUUID(), RefundApproval())
        assertFalse(approval.mode)
        assertFalse(approval.holdsRefund)
        assertTrue(office.calls.isEmpty())
        // In request mode with no credentials yet, the refund is held as offline.
        val noCredentials = RefundApprovalFlow(client = { null }, mode = { true })
        val offline = noCredentials.load(UUID.randomUUID(), RefundApproval())
        assertTrue(offline.offline)
        assertTrue(offline.holdsRefund)
        assertEquals(RefundRequestProblem.OFFLINE, offline.problem)
    }
}
