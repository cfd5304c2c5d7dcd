/*
 * Checks that ChargedSaleWriter stores a charged sale in a fresh in-memory mirror and queues its
 * rows in the message outbox. It also provides chargedSale(), a fixture builder the package's
 * other tests can reuse. The test builds SalesStore and MessageOutbox over one mirror database and
 * persists the fixture's ticket, receipt, till and time. It then reads each table back and takes
 * one outbox batch. The queue is expected to hold the ticket first, then each line item in ticket
 * order, the single payment, and the receipt last.
 */
package com.garnevel.core.data

import com.garnevel.core.model.LineItem
import com.garnevel.core.model.Payment
import com.garnevel.core.model.Receipt
import com.garnevel.core.model.SalesTill
import com.garnevel.core.model.SalesTillStatus
import com.garnevel.core.model.Ticket
import com.garnevel.core.model.TicketStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.math.BigDecimal
import java.time.OffsetDateTime
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class ChargedSaleWriterTest {

    @Test
    fun chargedSaleWritesTheSaleAndQueuesItForDrain() {
        val mirror = openTestMirror()
        val sales = SalesStore(mirror.database)
        val outbox = MessageOutbox(mirror.database)
        val sale = chargedSale()

        // The returned record must carry the same receiptId as the receipt passed in.
        val stored = ChargedSaleWriter(sales, outbox).persistChargedSale(sale.ticket, sale.receipt, sale.till, sale.at)

        assertEquals(sale.receipt.receiptId, stored.receiptId)
        assertEquals(TicketStatus.Charged, sales.ticket(sale.ticket.ticketId)?.status)
        assertEquals(2, sales.lineItemsByTicket(sale.ticket.ticketId).size)
        assertEquals(1, sales.paymentsByReceipt(sale.receipt.receiptId).size)
        assertNotNull(sales.receipt(sale.receipt.receiptId))
        // The batch is compared as ordered (entity, entityId) pairs, which pins both which rows
        // were queued and their sequence. Here that is 1 Ticket, 2 LineItem, 1 Payment and 1
        // Receipt, for 5 entries.
        val queued = outbox.takeBatch().map { it.entity to it.entityId }
        val expected = listOf("Ticket" to sale.ticket.ticketId.toString()) +
            sale.ticket.items.map { "LineItem" to it.lineItemId.toString() } +
            listOf("Payment" to sale.receipt.payments.single().paymentId.toString()) +
            listOf("Receipt" to sale.receipt.receiptId.toString())
        assertEquals(expected, queued)
    }
}

/** One charged sale: a till, a ticket of two lines and its receipt paid in cash. */
internal class ChargedSaleFixture(val till: SalesTill, val ticket: Ticket, val receipt: Receipt, val at: OffsetDateTime)

/**
 * With no till given, the builder opens a new till numbered T-0001. Passing a till lets several
 * sales share it. Every id is random, so each call yields a distinct sale.
 */
internal fun chargedSale(till: SalesTill? = null): ChargedSaleFixture {
    /**
     * Every date field below is at.toLocalDate(), taken in the timestamp's own offset, so dates
     * and timestamps agree.
     */
    val at = OffsetDateTime.parse("2025-03-04T10:15:00+08:00")
    val openTill = till ?: SalesTill(
        salesTillId = UUID.randomUUID(),
        no = "T-0001",
        status = SalesTillStatus.Open,
        date = at.toLocalDate(),
        opened = at,
    )
    val ticketId = UUID.randomUUID()
    val receiptId = UUID.randomUUID()
    /**
     * There are two lines at quantity one, priced 4.50 and 3.00, which total 7.50.
     */
    val lines = listOf(BigDecimal("4.50"), BigDecimal("3.00")).map { price ->
        LineItem(
            lineItemId = UUID.randomUUID(),
            ticketId = ticketId,
            receiptId = receiptId,
            salesTillId = openTill.salesTillId,
            productId = UUID.randomUUID(),
            quantity = BigDecimal.ONE,
            unitPrice = price,
            date = at.toLocalDate(),
            timestamp = at,
        )
    }
    /**
     * The amount matches the 7.50 line total. The 10.00 tendered leaves 2.50 over.
     */
    val payment = Payment(
        paymentId = UUID.randomUUID(),
        ticketId = ticketId,
        receiptId = receiptId,
        salesTillId = openTill.salesTillId,
        name = "Cash",
        code = "CASH",
        date = at.toLocalDate(),
        timestamp = at,
        amount = BigDecimal("7.50"),
        tendered = BigDecimal("10.00"),
    )
    /**
     * The ticket and the receipt share the same ids and the same line list. The receipt also
     * copies the ticket number and the till number.
     */
    val ticket = Ticket(
        ticketId = ticketId,
        no = "0001",
        tillId = openTill.salesTillId,
        tillNo = openTill.no,
        status = TicketStatus.Charged,
        date = at.toLocalDate(),
        timestamp = at,
        items = lines,
    )
    val receipt = Receipt(
        receiptId = receiptId,
        no = "R-0001",
        ticketId = ticketId,
        ticketNo = ticket.no,
        tillId = openTill.salesTillId,
        tillNo = openTill.no,
        date = at.toLocalDate(),
        timestamp = at,
        items = lines,
        payments = listOf(payment),
    )
    return ChargedSaleFixture(openTill, ticket, receipt, at)
}
