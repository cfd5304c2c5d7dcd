package com.garnevel.retail.lite.ui.till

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

/**
 * Builds the close summary of [till] from the tickets, receipts, cash movements and returns
 * that belong to it.
 */
fun calculateTillClosureSnapshot(
    till: SalesTill,
    tickets: List<Ticket>,
    paymentTypes: List<PaymentType>,
    cashMovements: List<CashMovement>,
    returnedReceipts: List<ReturnedReceipt>,
    at: OffsetDateTime,
    receipts: List<Receipt> = emptyList(),
    products: List<Product> = emptyList()
): TillClosureSnapshot {
    // A receipt belongs to the till by its till id or by one of the till's tickets.
    // Payments come from tickets, falling back to receipts; items the other way round.
    val tillTickets = tickets.filter { it.tillId == till.salesTillId }
    // A set, so the receipt filter below checks each receipt's ticket id by hash lookup.
    val ticketIds = tillTickets.mapTo(HashSet()) { it.ticketId }
    val tillReceipts = receipts.filter { it.tillId == till.salesTillId || it.ticketId in ticketIds }
    // ifEmpty uses the second source only when the first yields nothing, so the two are never
    // summed.
    val payments = tillTickets.flatMap { it.payments }.ifEmpty { tillReceipts.flatMap { it.payments } }
    val items = tillReceipts.flatMap { it.items }.ifEmpty { tillTickets.flatMap { it.items } }
    val summary = TillClosureSummaryFactory.create(
        till,
        payments,
        paymentTypes,
        tillReceipts,
        items,
        cashMovements.filter { it.salesTillId == till.salesTillId },
        at,
        returnedReceipts = returnedReceipts.filter { it.returnedTillId == till.salesTillId },
        products = products
    )
    return TillClosureSnapshot(summary)
}

/** Closes the till, prints the summary and returns the closed till. */
suspend fun closeTillAndPrintSummary(
    snapshot: TillClosureSnapshot,
    endingCash: BigDecimal,
    at: OffsetDateTime,
    closeTill: (
        SalesTill,
        BigDecimal,
        OffsetDateTime,
        BigDecimal,
        BigDecimal
    ) -> SalesTill,
    printSummary: suspend (TillClosureSummary) -> Boolean
): SalesTill = closeTillAndBuildSummary(snapshot, endingCash, at, closeTill, printSummary).till

/**
 * Closes the till and returns the resulting [TillClosureSummary]; a failed print does not undo
 * the close, only cancellation is rethrown.
 */
suspend fun closeTillAndBuildSummary(
    snapshot: TillClosureSnapshot,
    endingCash: BigDecimal,
    at: OffsetDateTime,
    closeTill: (SalesTill, BigDecimal, OffsetDateTime, BigDecimal, BigDecimal) -> SalesTill,
    printSummary: suspend (TillClosureSummary) -> Boolean
): TillClosureSummary {
    // Gross and cash sales come from the snapshot computed before the close and are not recomputed
    // here.
    val closedTill = closeTill(
        snapshot.till,
        endingCash,
        at,
        snapshot.summary.grossSales,
        snapshot.summary.till.totalCashSales
    )
    // The snapshot keeps the pre-close till; the returned summary carries the closed till and the
    // close time.
    val summary = snapshot.summary.copy(till = closedTill, closedAt = at)
    // The till is already closed, so the print result is ignored and print errors still return the
    // summary; cancellation is rethrown so coroutine cancellation still propagates.
    return try { printSummary(summary); summary } catch (error: CancellationException) { throw error } catch (_: Exception) { summary }
}
