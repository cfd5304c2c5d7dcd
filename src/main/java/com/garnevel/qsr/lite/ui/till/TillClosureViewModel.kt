package com.garnevel.qsr.lite.ui.till

import com.garnevel.core.model.CashMovement
import com.garnevel.core.model.PaymentType
import com.garnevel.core.model.Product
import com.garnevel.core.model.Receipt
import com.garnevel.core.model.ReturnedReceipt
import com.garnevel.core.model.SalesTill
import com.garnevel.core.model.Ticket
import com.garnevel.core.model.TicketStatus
import com.garnevel.core.model.TillClosureSummary
import com.garnevel.feature.till.TillClosureSummaryFactory
import java.math.BigDecimal
import java.time.OffsetDateTime
import java.util.concurrent.CancellationException

fun calculateTillClosureSnapshot(
    till: SalesTill,
    tickets: List<Ticket>,
    paymentTypes: List<PaymentType>,
    cashMovements: List<CashMovement>,
    returnedReceipts: List<ReturnedReceipt>,
    at: OffsetDateTime,
    receipts: List<Receipt> = emptyList(),
    products: List<Product> = emptyList(),
): TillClosureSnapshot {
    // A closure report covers this till's tickets and the receipts of this till or of those tickets;
    // saved tickets add no payments or items.
    val tillTickets = tickets.filter { it.tillId == till.salesTillId }
    val ticketIds = tillTickets.map(Ticket::ticketId).toSet()
    // A receipt belongs to the report if it was rung on this till or settles one of its tickets.
    val tillReceipts = receipts.filter { it.tillId == till.salesTillId || it.ticketId in ticketIds }

    // Ticket payments win, and receipt payments are used only when tickets give none, so the two
    // are never summed.
    val rawPayments = tillTickets.filterNot { it.status == TicketStatus.Saved }.flatMap { it.payments }
        .ifEmpty { tillReceipts.flatMap { it.payments } }
    // Items take the opposite order: receipts first, and ticket lines only if the receipts carry
    // no items.
    val rawSoldItems = tillReceipts.flatMap { it.items }.ifEmpty { tillTickets.filterNot { it.status == TicketStatus.Saved }.flatMap { it.items } }

    return TillClosureSnapshot(
        summary = TillClosureSummaryFactory.create(
            till = till,
            rawPayments = rawPayments,
            paymentTypes = paymentTypes,
            soldItems = tillReceipts,
            soldTicketLines = rawSoldItems,
            cashMovements = cashMovements.filter { it.salesTillId == till.salesTillId },
            closedAt = at,
            returnedFrom = returnedReceipts.filter { it.returnedTillId == till.salesTillId },
            products = products,
        ),
    )
}

/**
 * Same close and print, returning only the closed till.
 */
suspend fun closeTillAndPrintSummary(
    snapshot: TillClosureSnapshot,
    endingCash: BigDecimal?,
    at: OffsetDateTime,
    closeTill: (SalesTill, BigDecimal?, OffsetDateTime, BigDecimal, BigDecimal) -> SalesTill,
    printTill: suspend (TillClosureSummary) -> Boolean,
): SalesTill = closeTillAndBuildSummary(snapshot, endingCash, at, closeTill, printTill).till

suspend fun closeTillAndBuildSummary(
    snapshot: TillClosureSnapshot,
    endingCash: BigDecimal?,
    at: OffsetDateTime,
    closeTill: (SalesTill, BigDecimal?, OffsetDateTime, BigDecimal, BigDecimal) -> SalesTill,
    printTill: suspend (TillClosureSummary) -> Boolean,
): TillClosureSummary {
    val closedTill = closeTill(
        snapshot.till,
        endingCash,
        at,
        snapshot.summary.grossSales,
        snapshot.summary.till.totalCashSales,
    )
    // The printed summary carries the closed till and the closing time rather than the snapshot's.
    val printableSummary = snapshot.summary.copy(till = closedTill, time = at)

    // The till is already closed here; a failed print does not undo that.
    try {
        printTill(printableSummary)
    } catch (cause: CancellationException) {
        throw cause
    } catch (_: Exception) {
        // Print errors are ignored; the closed summary is still returned.
    }
    return printableSummary
}
