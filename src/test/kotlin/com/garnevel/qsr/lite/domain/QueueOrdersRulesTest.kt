/*
 * Tests QueueOrders against a database made by createDatabase under Robolectric, with SalesStore
 * and QueueTicketStore over it. Held orders are saved with a device number and numbered per store,
 * cancelled to Void, and charged through commitPayment with a ChargedSaleWriter; each misuse is
 * expected to throw. draft and line build the tickets, each with one 4.00 fried chicken.
 */
package com.garnevel.qsr.lite.domain

import androidx.test.core.app.ApplicationProvider
import com.garnevel.core.data.ChargedSaleWriter
import com.garnevel.core.data.MessageOutbox
import com.garnevel.core.data.QueueTicketStore
import com.garnevel.core.data.SalesStore
import com.garnevel.core.model.LineItem
import com.garnevel.core.model.SalesTill
import com.garnevel.core.model.Ticket
import com.garnevel.core.model.TicketStatus
import com.garnevel.core.model.Uuid7
import com.garnevel.feature.checkout.SaleBuilder
import com.garnevel.feature.checkout.TenderInput
import com.garnevel.qsr.lite.data.createDatabase
import java.math.BigDecimal
import java.time.LocalDate
import java.time.OffsetDateTime
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The queue's rules: numbers per device, a number kept across saves, and calling an order off. */
@RunWith(RobolectricTestRunner::class)
class QueueOrdersRulesTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own database and store id.
     */
    private val db = createDatabase(ApplicationProvider.getApplicationContext()).database
    private val sales = SalesStore(db)
    private val orders = QueueOrders(sales, QueueTicketStore(db))
    private val store = UUID.randomUUID()

    @Test
    fun theFirstCounterUsesTheBarePrefixAndOthersTheirOwnNumber() {
        // Device "1" gets the bare Q; "A-7" gives "7-"; a blank name throws.
        assertEquals("Q", QueueOrders.prefix("1"))
        assertEquals("7-", QueueOrders.prefix("A-7"))
        assertThrows(IllegalArgumentException::class.java) { QueueOrders.prefix(" ") }
    }

    @Test
    fun aHeldOrderKeepsItsNumberWhenSavedAgainAndTheNextOrderTakesTheNext() {
        val first = draft()
        // The first save on device "2" takes number 001.
        val saved = orders.save(first, "2", store)
        assertEquals("2-001", saved.callNo)
        // Saving the same ticket again with an extra line keeps 2-001.
        assertEquals("2-001", orders.save(first.copy(items = first.items + line(first.ticketId)), "2", store).callNo)
        val second = orders.save(draft(), "2", store)
        assertEquals("2-002", second.callNo)
        // Pending orders come back in the order they were saved.
        assertEquals(listOf(first.ticketId, second.ticketId), orders.pending(store).map { it.ticketId })
    }

    @Test
    fun aCalledOffOrderLeavesTheQueueAndCannotBeCalledOffAgain() {
        val held = orders.save(draft(), "2", store)
        orders.cancel(held.ticketId)
        assertTrue(orders.pending(store).isEmpty())
        assertEquals(TicketStatus.Void, sales.ticket(held.ticketId)!!.status)
        // A second cancel throws IllegalStateException instead of passing quietly.
        assertThrows(IllegalStateException::class.java) { orders.cancel(held.ticketId) }
    }

    @Test
    fun aChargedOrderIsStoredCompletedLeavesTheQueueAndIsChargedOnce() {
        val held = orders.save(draft(), "2", store)
        val till = SalesTill(salesTillId = Uuid7.next(), storeId = store, no = "T1", date = held.date)
        val sale = SaleBuilder({ Uuid7.next() }, { OffsetDateTime.now() })
            .finalizeCharge(held, till, listOf(TenderInput(amount = BigDecimal("4.00"))))
        val writer = ChargedSaleWriter(sales, MessageOutbox(db))
        // A sale carrying another queue number than the held order's is refused.
        assertThrows(IllegalStateException::class.java) {
            // The changed call number is refused; the commit below then goes through for the same
            // ticket.
            orders.commitPayment(sale.copy(ticket = sale.ticket.copy(callNo = "2-009")), till, writer, OffsetDateTime.now())
        }
        orders.commitPayment(sale, till, writer, OffsetDateTime.now())
        assertEquals(TicketStatus.Completed, sales.ticket(held.ticketId)!!.status)
        assertTrue(orders.pending(store).isEmpty())
        // Charging the same sale a second time throws.
        assertThrows(IllegalStateException::class.java) { orders.commitPayment(sale, till, writer, OffsetDateTime.now()) }
    }

    /**
     * A draft ticket dated today with one line.
     */
    private fun draft(): Ticket {
        val id = Uuid7.next()
        return Ticket(ticketId = id, date = LocalDate.now(), timestamp = OffsetDateTime.now(), items = listOf(line(id)))
    }

    private fun line(ticketId: UUID) = LineItem(
        lineItemId = Uuid7.next(),
        ticketId = ticketId,
        productId = UUID.randomUUID(),
        quantity = BigDecimal.ONE,
        unitPrice = BigDecimal("4.00"),
        description = "Fried Chicken",
    )
}
