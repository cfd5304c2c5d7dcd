/*
 * Tests the quick-receive outbox's drain against an in-process HTTP server on loopback. The server
 * records every posted body and picks each reply by the supplier name in that body. Each test
 * fills the `answers` map, enqueues receives into an outbox backed by its own database file, and
 * drains through a `StockOpsApiClient` aimed at that server. It then checks the drain result, the
 * pending count and the recorded posts. `start` must run first, because the client needs the
 * server's port and `answers` must be filled before `drain` posts.
 */
package com.garnevel.quickreceive.data

import androidx.test.core.app.ApplicationProvider
import com.garnevel.core.stockops.QuickReceiveLine
import com.garnevel.core.stockops.QuickReceiveSubmitRequest
import com.garnevel.core.stockops.StockOpsApiClient
import com.sun.net.httpserver.HttpServer
import java.math.BigDecimal
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.LocalDate
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Draining queued receives against a loopback server: accepted receives leave the queue, a
 * permanent refusal is kept as rejected, and a retryable failure stays queued for the next drain.
 */
@RunWith(RobolectricTestRunner::class)
class QuickReceiveOutboxDrainTest {
    private lateinit var server: HttpServer
    private lateinit var client: StockOpsApiClient
    private lateinit var outbox: QuickReceiveOutbox
    /**
     * Request bodies in arrival order; its size counts the posts and numbers the default reply.
     */
    private val posted = mutableListOf<String>()

    /** Answer per supplier name in the posted body; anything else is accepted. */
    private val answers = mutableMapOf<String, Pair<Int, String>>()

    @Before
    fun start() {
        // Port 0 lets the system pick a free port, which is read back for the client's base URL.
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/api/terminal-inventory/quick-receive") { exchange ->
            val body = exchange.requestBody.readBytes().decodeToString()
            posted += body
            // Matches the compact JSON form `"supplierName":"Busy Ltd"`, so a body written with a
            // space after the colon would get the default reply. An unmatched first post gets a
            // 200 reply whose number is "GR-1", because `posted` already holds it.
            val (status, reply) = answers.entries.firstOrNull { body.contains("\"supplierName\":\"${it.key}\"") }?.value
                ?: (200 to """{"success":true,"id":"${UUID.randomUUID()}","no":"GR-${posted.size}"}""")
            val bytes = reply.toByteArray()
            // Headers, with the exact body length, must be sent before the body is written.
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        client = StockOpsApiClient("http://127.0.0.1:${server.address.port}", "tok")
        outbox = QuickReceiveOutbox(ApplicationProvider.getApplicationContext(), "drain-test.db")
    }

    @After
    fun stop() = server.stop(0)

    private fun receive(supplier: String) = QuickReceiveSubmitRequest(
        goodsReceivingId = UUID.randomUUID(),
        purchaseOrderId = null,
        purchaseOrderNo = null,
        supplierName = supplier,
        deliveryOrderNo = "DO-1",
        invoiceNo = null,
        documentStoreId = null,
        storeId = UUID(3, 4),
        date = LocalDate.of(2026, 3, 2),
        note = null,
        lines = listOf(
            QuickReceiveLine(
                productId = UUID(5, 6), barcode = "8850001", productCode = "P1", productName = "Tea",
                rawProductText = null, unit = "each", isNew = false, quantityOrdered = BigDecimal.ZERO,
                quantityReceived = BigDecimal("3"), unitCost = BigDecimal("12.50"),
            ),
        ),
        attachments = emptyList(),
    )

    @Test
    fun drainKeepsRetryableReceivesAndSetsPermanentRefusalsAside() = runBlocking {
        // A 422 carrying an `errorCode` stands for a refusal the outbox should keep as rejected.
        answers["Refused Ltd"] = 422 to """{"success":false,"error":"Nothing received","errorCode":"NO_ITEMS"}"""
        // A 503 stands for a failure that should stay queued.
        answers["Busy Ltd"] = 503 to """{"success":false,"error":"Try later"}"""
        outbox.enqueue(receive("Good Ltd"))
        outbox.enqueue(receive("Refused Ltd"))
        outbox.enqueue(receive("Busy Ltd"))
        assertEquals(3, outbox.pendingCount())

        val first = outbox.drain(client)

        assertFalse(first.clean)
        assertEquals(1, first.rejected)
        // The drain sent all three queued receives once, including the two that failed.
        assertEquals(3, posted.size)
        // The one left pending is "Busy Ltd"; "Refused Ltd" moved to the rejected list.
        assertEquals(1, outbox.pendingCount())
        val rejected = outbox.rejected().single()
        assertEquals("Refused Ltd", rejected.supplierName)
        assertEquals("NO_ITEMS", rejected.errorCode)

        // The server is back: the waiting receive goes through and the queue is empty.
        answers.remove("Busy Ltd")
        val second = outbox.drain(client)
        assertTrue(second.clean)
        assertEquals(0, second.rejected)
        assertEquals(0, outbox.pendingCount())
        // Only one more post was made, so the rejected receive was not sent again.
        assertEquals(4, posted.size)
        assertTrue(posted.last().contains("\"supplierName\":\"Busy Ltd\""))
    }
}
