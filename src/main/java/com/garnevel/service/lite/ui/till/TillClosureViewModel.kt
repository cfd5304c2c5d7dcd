package com.garnevel.service.lite.ui.till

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
    val tillTicketIds = tillTickets.mapTo(HashSet()) { it.ticketId }
    // A receipt counts if it carries this till's id or belongs to one of its tickets.
    val tillReceipts = receipts.filter { it.tillId == till.salesTillId || it.ticketId in tillTicketIds }
    // Payments come from this till's tickets; receipt payments are used only when those tickets
    // carry none.
    val payments = tillTickets.flatMap { it.payments }.ifEmpty { tillReceipts.flatMap { it.payments } }
    // Items use the opposite priority: receipts first, ticket items only when receipts have none.
    val items = tillReceipts.flatMap { it.items }.ifEmpty { tillTickets.flatMap { it.items } }
    val movements = cashMovements.filter { it.salesTillId == till.salesTillId }
    val returned = returnedReceipts.filter { it.returnedTillId == till.salesTillId }

    val summary = TillClosureSummaryFactory.create(
        till = till,
        payments = payments,
        paymentTypes = paymentTypes,
        receipts = tillReceipts,
        items = items,
        cashMovements = movements,
        closedAt = at,
        products = products,
        returnedReceipts = returned,
    )

    return TillClosureSnapshot(summary = summary)
}

suspend fun closeTillAndPrintSummary(
    snapshot: TillClosureSnapshot,
    finalCash: BigDecimal?,
    at: OffsetDateTime,
    closeTill: (SalesTill, BigDecimal?, OffsetDateTime, BigDecimal?, BigDecimal?) -> SalesTill,
    print: suspend (TillClosureSummary) -> Boolean,
): SalesTill = closeTillAndBuildSummary(snapshot, finalCash, at, closeTill, print).till

suspend fun closeTillAndBuildSummary(
    snapshot: TillClosureSnapshot,
    finalCash: BigDecimal?,
    at: OffsetDateTime,
    closeTill: (SalesTill, BigDecimal?, OffsetDateTime, BigDecimal?, BigDecimal?) -> SalesTill,
    print: suspend (TillClosureSummary) -> Boolean,
): TillClosureSummary {
    // The till is closed before printing, so a failed print never leaves it open.
    val closed = closeTill(
        snapshot.till,
        finalCash,
        at,
        snapshot.summary.grossSales,
        snapshot.summary.till.totalCashSales,
    )
    val closureSummary = snapshot.summary.copy(till = closed, closedAt = at)
    try {
        print(closureSummary)
    } catch (e: Exception) {
        // Coroutine cancellation is rethrown so it still propagates; any other print error, like a
        // false result, leaves the closure in place.
        if (e is CancellationException) throw e
        // Printing failure should not stop the closure.
    }
    return closureSummary
}
