/*
 * Opens a till and charges one sale in a local test database, then drains the outbox with
 * SaleDrainCoordinator over OkHttpDrainTransport. After a good drain, the backend must hold the
 * rows and the local rows and till must be settled. After a refused drain, every row stays pending
 * with its attempt count and error recorded. The backend, its provisioning grant and the database
 * are all created per test instance, at construction.
 */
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
import com.garnevel.core.provisioning.ProvisioningClient
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.BackendStandIn
import java.time.OffsetDateTime
import java.util.UUID

/** The sale drain: pending outbox rows go to the back office's terminal-sync drain and are settled from its answer. */
@RunWith(RobolectricTestRunner::class)
class SaleDrainTest {
    private val backend = BackendStandIn.start()
    /**
     * Provisioning runs while the test instance is built, before any test body.
     */
    private val grant = runBlocking { ProvisioningClient().provision(backend.baseUrl, "CAF347") }
    private val db = openTestMirror().database
    private val outbox = MessageOutbox(db)
    private val sales = SalesStore(db)
    private val tills = TillStore(db)
    /**
     * Passed to drainOnce and expected back as the till's drainedTimestamp.
     */
    private val drainedAt = "2025-03-04T10:30:00+08:00"

    @After
    fun stop() = backend.stop()

    /** Opens a till and charges one sale on it: six outbox rows (till, ticket, 2 lines, payment, receipt). */
    private fun chargeOneSale(): Pair<UUID, UUID> {
        val now = OffsetDateTime.parse("2025-03-04T10:00:00+08:00")
        val till = TillWriter(tills, outbox) { UUID.randomUUID() }
            .openOrResume(Employee(UUID.randomUUID(), name = "Aina"), grant.deviceId, grant.storeId, now.toLocalDate(), now)
        val sale = chargedSale(till)
        // Writes the ticket, receipt and their outbox rows against the open till.
        ChargedSaleWriter(sales, outbox).persistChargedSale(sale.ticket, sale.receipt, till, sale.at)
        return till.salesTillId to sale.ticket.ticketId
    }

    /**
     * The token is a parameter so the refusal test can send one the server does not accept.
     */
    private fun drain(token: String) = runBlocking {
        SaleDrainCoordinator(outbox, sales, tills, ReturnedReceiptStore(db), OkHttpDrainTransport(grant.baseUrl, token), grant.deviceId)
            .drainOnce(drainedAt = drainedAt)
    }

    @Test
    fun drainPostsPendingRowsAndSettlesThemFromTheAnswer() {
        val (tillId, ticketId) = chargeOneSale()

        val result = drain(grant.apiToken)

        // Six drained matches the six outbox rows written by chargeOneSale; nothing was old enough
        // to prune.
        assertEquals(DrainCycleResult.Progressed(drained = 6, pruned = 0), result)
        assertNotNull(backend.state.syncedRow("Ticket", ticketId.toString()))
        assertEquals(2, backend.state.syncedRows("LineItem").size)
        // Settled rows leave the pending count, so none remain.
        assertEquals(0L, outbox.pendingCount())
        val till = tills.getById(tillId)!!
        // The till's own row moves to Synced and takes the drain time.
        assertEquals(SyncStatus.Synced, till.syncStatus)
        assertEquals(OffsetDateTime.parse(drainedAt), till.drainedTimestamp)
    }

    @Test
    fun drainKeepsTheRowsWhenTheServerRefuses() {
        val (tillId, _) = chargeOneSale()

        val result = drain("revoked-token")

        // A 401 ends the cycle as Rejected and carries the status.
        assertEquals(DrainCycleResult.Rejected(401), result)
        // The rows are still there to be taken again.
        val kept = outbox.takeBatch()
        assertEquals(6, kept.size)
        // Each row has one attempt recorded, the same for all.
        assertEquals(listOf(1), kept.map { it.attempts }.distinct())
        // The error stored on each row joins the HTTP status with the server's message.
        assertEquals(listOf("HTTP 401: Invalid or expired token."), kept.map { it.lastError }.distinct())
        // The till stays PendingPush because nothing was accepted.
        assertEquals(SyncStatus.PendingPush, tills.getById(tillId)!!.syncStatus)
        // The backend stored no ticket from the refused batch.
        assertEquals(0, backend.state.syncedRows("Ticket").size)
    }
}
