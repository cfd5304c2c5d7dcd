package com.garnevel.mixedrice.lite.ui.till

import com.garnevel.core.model.CashMovement
import com.garnevel.core.model.PaymentType
import com.garnevel.core.model.Product
import com.garnevel.core.model.Receipt
import com.garnevel.core.model.ReturnedReceipt
import com.garnevel.core.model.SalesTill
import com.garnevel.core.model.Ticket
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
    val tillTickets = tickets.filter { it.tillId == till.salesTillId }
    val ticketIds = tillTickets.mapTo(HashSet()) { it.ticketId }
    // Keeps receipts that are on this till or that belong to one of its tickets.
    val tillReceipts = receipts.filter { it.tillId == till.salesTillId || it.ticketId in ticketIds }
    // Payments come from tickets, and from receipts only when tickets carry none. Items prefer
    // receipts and fall back to tickets.
    val payments = tillTickets.flatMap { it.payments }.ifEmpty { tillReceipts.flatMap { it.payments } }
    val items = tillReceipts.flatMap { it.items }.ifEmpty { tillTickets.flatMap { it.items } }

    return TillClosureSnapshot(
        summary = TillClosureSummaryFactory.create(
            till = till,
            payments = payments,
            paymentTypes = paymentTypes,
            receipts = tillReceipts,
            items = items,
            cashMovements = cashMovements.filter { it.salesTillId == till.salesTillId },
            time = at,
            returnedReceipts = returnedReceipts.filter { it.returnedTillId == till.salesTillId },
            products = products,
        ),
    )
}

suspend fun closeTillAndPrintSummary(
    snapshot: TillClosureSnapshot,
    endingCash: BigDecimal?,
    closedAt: OffsetDateTime?,
    buildTill: (SalesTill, BigDecimal?, OffsetDateTime?, BigDecimal, BigDecimal) -> SalesTill,
    printSummary: suspend (TillClosureSummary) -> Boolean,
): SalesTill =
    closeTillAndBuildSummary(snapshot, endingCash, closedAt, buildTill, printSummary).till

suspend fun closeTillAndBuildSummary(
    snapshot: TillClosureSnapshot,
    endingCash: BigDecimal?,
    closedAt: OffsetDateTime?,
    buildTill: (SalesTill, BigDecimal?, OffsetDateTime?, BigDecimal, BigDecimal) -> SalesTill,
    printSummary: suspend (TillClosureSummary) -> Boolean,
): TillClosureSummary {
    val closed = buildTill(
        snapshot.till,
        endingCash,
        closedAt,
        snapshot.summary.grossSales,
        snapshot.summary.till.totalCashSales,
    )
    // Keeps the pre-close totals but swaps in the closed till and the closing time.
    val closedSummary = snapshot.summary.copy(till = closed, time = closedAt)
    try {
        printSummary(closedSummary)
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        // Printing is best-effort; failures are ignored.
    }
    // Returned whether or not printing succeeded; printSummary's Boolean result is ignored.
    return closedSummary
}
