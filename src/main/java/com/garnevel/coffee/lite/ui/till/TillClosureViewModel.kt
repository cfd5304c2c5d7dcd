package com.garnevel.coffee.lite.ui.till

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
    val ticketIds = tillTickets.mapTo(HashSet(), Ticket::ticketId)
    // A receipt counts if it names this till or belongs to one of its tickets, so receipts booked
    // under another till id are still included.
    val tillReceipts = receipts.filter {
        it.tillId == till.salesTillId || ticketIds.contains(it.ticketId)
    }
    // Payments come from the till's tickets. Receipt payments are used only when no ticket has
    // any, so the two sources are never summed.
    val payments = tillTickets.flatMap { it.payments }.ifEmpty {
        tillReceipts.flatMap { it.payments }
    }
    // Items take the opposite priority: receipt items first, ticket items only if the receipts
    // have none.
    val items = tillReceipts.flatMap { it.items }.ifEmpty {
        tillTickets.flatMap { it.items }
    }
    return TillClosureSnapshot(
        TillClosureSummaryFactory.create(
            runningTill = till,
            payments = payments,
            paymentTypes = paymentTypes,
            receipts = tillReceipts,
            saleItems = items,
            cashMovements = cashMovements.filter { it.salesTillId == till.salesTillId },
            at = at,
            returnedReceipts = returnedReceipts.filter { it.returnedTillId == till.salesTillId },
            products = products,
        ),
    )
}

suspend fun closeTillAndPrintSummary(
    snapshot: TillClosureSnapshot,
    endingCash: BigDecimal?,
    at: OffsetDateTime,
    closeTill: (SalesTill, BigDecimal?, OffsetDateTime, BigDecimal, BigDecimal) -> SalesTill,
    printSummary: suspend (TillClosureSummary) -> Boolean,
): SalesTill = closeTillAndBuildSummary(
    snapshot = snapshot,
    endingCash = endingCash,
    at = at,
    closeTill = closeTill,
    printSummary = printSummary,
).till

suspend fun closeTillAndBuildSummary(
    snapshot: TillClosureSnapshot,
    endingCash: BigDecimal?,
    at: OffsetDateTime,
    closeTill: (SalesTill, BigDecimal?, OffsetDateTime, BigDecimal, BigDecimal) -> SalesTill,
    printSummary: suspend (TillClosureSummary) -> Boolean,
): TillClosureSummary {
    val closedTill = closeTill(
        snapshot.till,
        endingCash,
        at,
        snapshot.summary.grossSales,
        snapshot.summary.till.totalCashSales,
    )
    // The summary is stamped with the closing time and the closed till.
    val summary = snapshot.summary.copy(till = closedTill, time = at)
    // The till is already closed, so printing failures are swallowed and the boolean result is
    // ignored. Cancellation is rethrown so the coroutine still stops.
    try {
        printSummary(summary)
    } catch (cause: CancellationException) {
        throw cause
    } catch (_: Exception) {
        // Un échec d'impression n'empêche pas la clôture.
    }
    return summary
}
