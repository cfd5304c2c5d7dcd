/*
 * Checks EscPosReceiptRenderer's byte output by decoding it back into text lines with
 * EscPosTextDecoder and finding rows by their leading label. The renderer is built with a fixed +8
 * hour zone, so a time given in UTC prints shifted. Sale, return, till closure and kitchen slips
 * are each rendered, and their headings and amounts are asserted. The sale receipt is also checked
 * at both paper sizes against a column limit measured with EscPos.cells.
 */
package com.garnevel.feature.printing

import com.garnevel.core.model.KitchenOrder
import com.garnevel.core.model.KitchenOrderItem
import com.garnevel.core.model.KitchenOrderKind
import com.garnevel.core.model.LineItem
import com.garnevel.core.model.PaperSize
import com.garnevel.core.model.Payment
import com.garnevel.core.model.PosDevice
import com.garnevel.core.model.Receipt
import com.garnevel.core.model.ReceiptDesign
import com.garnevel.core.model.ReturnedLineItem
import com.garnevel.core.model.ReturnedReceipt
import com.garnevel.core.model.ServiceMode
import com.garnevel.core.model.Store
import com.garnevel.feature.till.ClosedShift
import java.math.BigDecimal
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.util.UUID
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class EscPosReceiptRenderingTest {

    private val at = OffsetDateTime.of(2024, 3, 5, 6, 30, 0, 0, ZoneOffset.UTC)
    /**
     * The renderer reads printed times through the zone lambda: +8 turns the 06:30 UTC sale time
     * into 14:30.
     */
    private val renderer = EscPosReceiptRenderer(zone = { ZoneOffset.ofHours(8) })
    private val store = Store(name = "Kopi Satu")

    private fun d(v: String) = BigDecimal(v)

    /**
     * The decoder strips the printer commands, leaving one string per printed line.
     */
    private fun text(bytes: ByteArray) = EscPosTextDecoder.decode(bytes).lines()

    /** The row that starts with [label], squeezed to single spaces. */
    private fun List<String>.row(label: String) = first { it.trimStart().startsWith(label) }.trim().replace(Regex(" +"), " ")

    /**
     * Gross 25.00 + 5.00 = 30.00, less the 1.00 line discount and the 2.00 bill discount, is
     * 27.00. The second payment is void.
     */
    private val sale = Receipt(
        receiptId = UUID.randomUUID(), no = "R-0001", date = at.toLocalDate(), timestamp = at,
        items = listOf(
            LineItem(lineItemId = UUID.randomUUID(), description = "Latte", quantity = d("2"), unitPrice = d("12.50")),
            LineItem(lineItemId = UUID.randomUUID(), description = "ข้าวผัด", quantity = d("1"), unitPrice = d("5.00"), discount = d("1.00")),
        ),
        discount = d("2.00"), totalAfterTax = d("27.00"),
        payments = listOf(
            Payment(name = "Cash", code = "CASH", amount = d("27.00"), tendered = d("50.00")),
            Payment(name = "Old card", amount = d("27.00"), tendered = d("27.00"), status = com.garnevel.core.model.TicketStatus.Void),
        ),
    )

    @Test
    fun saleReceiptShowsLinesTotalsTenderAndChangeWithinThePaperWidth() {
        // 32 and 42 are the character columns allowed on each paper width.
        for ((size, cols) in listOf(PaperSize.Thermal57 to 32, PaperSize.Thermal80 to 42)) {
            val design = ReceiptDesign(size = size, showItemTotal = true, showItemDiscount = true, showCompanyName = true)
            val bytes = renderer.renderReceiptReceipt(sale, null, PosDevice(), store, design)
            val lines = text(bytes)
            assertEquals("Kopi Satu", lines.first())
            assertEquals("No: R-0001", lines.row("No:"))
            // Printed in the tenant's zone.
            assertEquals("Date: 2024-03-05 14:30:00", lines.row("Date:"))
            // The line shows quantity times unit price: 2 x 12.50 = 25.00.
            assertEquals("2x Latte 25.00", lines.row("2x Latte"))
            // A non-Latin description; row matches it by its first characters.
            assertEquals("1x ข้าวผัด 5.00", lines.row("1x ข้าว"))
            assertEquals("Disc: -1.00", lines.row("Disc:"))
            assertEquals("Subtotal: 30.00", lines.row("Subtotal:"))
            assertEquals("Discount: -2.00", lines.row("Discount:"))
            assertEquals("TOTAL: 27.00", lines.row("TOTAL:"))
            assertEquals("Cash: 50.00", lines.row("Cash:"))
            // Tendered 50.00 minus the 27.00 total.
            assertEquals("Change: 23.00", lines.row("Change:"))
            // The 1.00 line discount plus the 2.00 bill discount.
            assertEquals("You saved 3.00", lines.row("You saved"))
            // A voided tender is not printed.
            assertFalse(lines.any { it.startsWith("Old card") })
            // Widths are measured with EscPos.cells rather than String.length, and every decoded
            // line must fit the paper's column count.
            assertTrue(lines.all { EscPos.cells(it) <= cols })
            // The byte stream must end with the exact PAPER_CUT sequence.
            assertArrayEquals(EscPos.PAPER_CUT, bytes.copyOfRange(bytes.size - EscPos.PAPER_CUT.size, bytes.size))
        }
    }

    @Test
    fun aLeftSideFillingItsCellsStillLeavesASpaceBeforeTheRightSide() {
        // A nine-character left side in a 13-column row is cut to 8, so one space stays before the
        // four-character right side: 8 + 1 + 4 = 13.
        assertEquals("Iced Mil 4.50", EscPos.formatTwoColumns("Iced Milo", "4.50", 13))
    }

    @Test
    fun returnAndClosureSlipsCarryTheirAmounts() {
        val returned = ReturnedReceipt(
            no = "RET-1", ticketNo = "T-1", date = at.toLocalDate(), timestamp = at,
            returnedItems = listOf(
                ReturnedLineItem(description = "Latte", quantity = d("2"), unitPrice = d("12.50"), returnedQuantity = d("1"), priceIncludesTax = true),
            ),
            refundPayments = listOf(Payment(name = "Cash", amount = d("12.50"))),
        )
        val ret = text(renderer.renderReturnedReceipt(returned, PosDevice(), store, ReceiptDesign()))
        assertEquals("Return No: RET-1", ret.row("Return No:"))
        // The returned quantity prints negated, and with priceIncludesTax the amount is 1 x 12.50
        // = 12.50.
        assertEquals("-1 x 12.50 12.50", ret.row("-1 x"))
        assertEquals("Refund Total: 12.50", ret.row("Refund Total:"))
        assertEquals("Cash: 12.50", ret.row("Cash:"))

        // ClosedShift.summary() supplies the figures. Net is gross 80.00 less refunds 30.00, and
        // counted 140.00 minus expected 137.00 prints as 3.00.
        val closure = text(renderer.renderTillClosureSummary(ClosedShift.summary(), PosDevice(name = "POS 1"), store, ReceiptDesign()))
        assertEquals("Gross Sales: 80.00", closure.row("Gross Sales:"))
        assertEquals("Refund Amount: 30.00", closure.row("Refund Amount:"))
        assertEquals("Net Sales: 50.00", closure.row("Net Sales:"))
        assertEquals("Cash: 40.00", closure.row("Cash:"))
        assertEquals("Card: 30.00", closure.row("Card:"))
        assertEquals("Online orders cash: 5.00", closure.row("Online orders cash:"))
        assertEquals("Expected Cash: 137.00", closure.row("Expected Cash:"))
        assertEquals("Counted Cash: 140.00", closure.row("Counted Cash:"))
        assertEquals("Short / Over: 3.00", closure.row("Short / Over:"))
    }

    @Test
    fun kitchenChitsSayWhereTheFoodGoes() {
        val order = KitchenOrder(
            kitchenOrderId = UUID.randomUUID(), ticketNo = "12-0001", callNo = "7", tableNo = "A3", sentAt = at,
            items = listOf(KitchenOrderItem(productName = "Nasi lemak", quantity = d("2"), notes = "No chili")),
        )
        // 32 is the column width passed in for the chit.
        val table = text(renderer.renderKitchenOrder(order, "Hot kitchen", 32))
        assertEquals("Hot kitchen", table.first())
        // With a table number and no kind or service mode given, the chit prints FOR HERE and the
        // table but no queue number.
        assertTrue("FOR HERE" in table)
        assertTrue("Table: A3" in table)
        assertTrue("2x Nasi lemak" in table)
        assertTrue("  >> No chili" in table)
        assertFalse(table.any { it.startsWith("Queue No") })

        // A takeaway cancellation with no table puts the cancel banner first and prints the call
        // number as Queue No.
        val cancel = text(renderer.renderKitchenOrder(order.copy(tableNo = null, kind = KitchenOrderKind.Cancellation, serviceMode = ServiceMode.Takeaway), "Bar", 32))
        assertEquals("*** CANCEL ITEM ***", cancel.first())
        assertTrue("TAKEAWAY" in cancel)
        assertEquals("Queue No: 7", cancel.row("Queue No:"))
    }
}
