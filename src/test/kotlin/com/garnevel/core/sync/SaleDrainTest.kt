package com.garnevel.core.sync

import com.garnevel.core.data.ChargedSaleWriter
import com.garnevel.core.data.MessageOutbox
import com.garnevel.core.data.ReturnedReceiptStore
import com.garnevel.core.data.SalesStore
import com.garnevel.core.data.TillStore
import com.garnevel.core.data.TillWriter
import com.garnevel.core.data.chargedSale
import com.garnevel.core.data.openTestMirror
import com.garnevel.core.model.Employee
import com.garnevel.core.model.SyncStatus
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.msgpack.core.MessagePack
import org.robolectric.RobolectricTestRunner
import java.time.OffsetDateTime
import java.util.UUID

/** The sale drain: pending outbox rows go to /api/terminal-sync/drain and are settled from the answer. */
@RunWith(RobolectricTestRunner::class)
class SaleDrainTest {
    private val mirror = openTestMirror()
    private val db = mirror.database
    private val outbox = MessageOutbox(db)
    private val sales = SalesStore(db)
    private val tills = TillStore(db)
    private val deviceId = UUID.randomUUID()
    private val drainedAt = "2025-03-04T10:30:00+08:00"
    private var server: LoopbackServer? = null

    @After
    fun stopServer() {
        server?.close()
    }

    /** Opens a till and charges one sale on it: six outbox rows (till, ticket, 2 lines, payment, receipt). */
    private fun chargeOneSale(): UUID {
        val now = OffsetDateTime.parse("2025-03-04T10:00:00+08:00")
        val till = TillWriter(tills, outbox) { UUID.randomUUID() }
            .openOrResume(Employee(UUID.randomUUID(), name = "Aina"), deviceId, UUID.randomUUID(), now.toLocalDate(), now)
        val sale = chargedSale(till)
        ChargedSaleWriter(sales, outbox).persistChargedSale(sale.ticket, sale.receipt, till, sale.at)
        return till.salesTillId
    }

    private fun coordinator(baseUrl: String) =
        SaleDrainCoordinator(outbox, sales, tills, ReturnedReceiptStore(db), OkHttpDrainTransport(baseUrl, "device-token"), deviceId)

    @Test
    fun drainPostsPendingRowsAndSettlesThemFromTheAnswer() {
        val tillId = chargeOneSale()
        val ok = MessagePack.newDefaultBufferPacker().apply {
            packArrayHeader(6).packBoolean(true).packNil().packNil().packInt(0).packNil().packArrayHeader(0)
        }.toByteArray()
        val backend = LoopbackServer { LoopbackServer.Reply(200, "application/x-msgpack", ok) }.also { server = it }

        val result = runBlocking { coordinator(backend.baseUrl).drainOnce(drainedAt = drainedAt) }

        val request = backend.requests.single()
        assertEquals("POST /api/terminal-sync/drain", "${request.method} ${request.pathAndQuery}")
        assertEquals("Bearer device-token", request.authorization)
        val slots = MessagePack.newDefaultUnpacker(request.body).use { u -> List(u.unpackArrayHeader()) { u.unpackValue() } }
        // Slots 0-3 and 8 of the batch: tills, tickets, line items, payments, receipts.
        assertEquals(listOf(1, 1, 2, 1, 1), listOf(0, 1, 2, 3, 8).map { slots[it].asArrayValue().size() })
        assertEquals(DrainCycleResult.Progressed(drained = 6, pruned = 0), result)
        assertEquals(0L, outbox.pendingCount())
        val till = tills.getById(tillId)!!
        assertEquals(SyncStatus.Synced, till.syncStatus)
        assertEquals(OffsetDateTime.parse(drainedAt), till.drainedTimestamp)
    }

    @Test
    fun drainKeepsTheRowsWhenTheServerRefuses() {
        val tillId = chargeOneSale()
        val backend = LoopbackServer { LoopbackServer.Reply(500, "text/plain", "database offline".toByteArray()) }
            .also { server = it }

        val result = runBlocking { coordinator(backend.baseUrl).drainOnce(drainedAt = drainedAt) }

        assertEquals(DrainCycleResult.Rejected(500), result)
        val kept = outbox.takeBatch()
        assertEquals(6, kept.size)
        assertEquals(listOf(1), kept.map { it.attempts }.distinct())
        assertEquals(listOf("HTTP 500: database offline"), kept.map { it.lastError }.distinct())
        assertEquals(SyncStatus.PendingPush, tills.getById(tillId)!!.syncStatus)
    }
}
