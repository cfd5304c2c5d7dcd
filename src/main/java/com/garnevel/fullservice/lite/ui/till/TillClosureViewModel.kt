package com.garnevel.fullservice.lite.ui.till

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

internal fun calculateTillClosureSnapshot(
    till: SalesTill,
    tickets: List<Ticket>,
    paymentTypes: List<PaymentType>,
    cashMovements: List<CashMovement>,
    returnedReceipts: List<ReturnedReceipt>,
    at: OffsetDateTime,
    receipts: List<Receipt> = emptyList(),
    products: List<Product> = emptyList()
): TillClosureSnapshot {
    val tillTickets = tickets.filter { ticket -> ticket.tillId == till.salesTillId }
    val receiptTicketIds = tillTickets.map(Ticket::ticketId).toHashSet()
    // A receipt counts if it carries this till's id or belongs to one of this till's tickets.
    val tillReceipts = receipts.filter { receipt -> receipt.tillId == till.salesTillId || receipt.ticketId in receiptTicketIds }
    // Payments come from the tickets and fall back to receipts only when the tickets have none.
    // Items prefer receipts and fall back to tickets. The two sources are never added together.
    val summary = TillClosureSummaryFactory.create(
        till = till,
        completedPayments = tillTickets.flatMap(Ticket::payments).ifEmpty { tillReceipts.flatMap(Receipt::payments) },
        paymentTypes = paymentTypes,
        receipts = tillReceipts,
        receiptItems = tillReceipts.flatMap(Receipt::items).ifEmpty { tillTickets.flatMap(Ticket::items) },
        cashMovements = cashMovements.filter { movement -> movement.salesTillId == till.salesTillId },
        returnedReceipts = returnedReceipts.filter { receipt -> receipt.returnedTillId == till.salesTillId },
        products = products,
        time = at
    )
    return TillClosureSnapshot(summary = summary)
}

internal suspend fun closeTillAndPrintSummary(
    snapshot: TillClosureSnapshot,
    endingCash: BigDecimal?,
    closedAt: OffsetDateTime?,
    closeTill: (
        till: SalesTill,
        endingCash: BigDecimal?,
        closedAt: OffsetDateTime?,
        salesCapturedTotal: BigDecimal,
        cashSalesCapturedTotal: BigDecimal
    ) -> SalesTill,
    printSummary: suspend (TillClosureSummary) -> Boolean
): SalesTill = closeTillAndBuildSummary(
    snapshot = snapshot,
    endingCash = endingCash,
    closedAt = closedAt,
    closeTill = closeTill,
    printSummary = printSummary
).till

internal suspend fun closeTillAndBuildSummary(
    snapshot: TillClosureSnapshot,
    endingCash: BigDecimal?,
    closedAt: OffsetDateTime?,
    closeTill: (
        till: SalesTill,
        endingCash: BigDecimal?,
        closedAt: OffsetDateTime?,
        salesCapturedTotal: BigDecimal,
        cashSalesCapturedTotal: BigDecimal
    ) -> SalesTill,
    printSummary: suspend (TillClosureSummary) -> Boolean
): TillClosureSummary {
    val summary = snapshot.summary
    // The till is closed before printing, so a print failure cannot leave it open.
    val closedTill = closeTill(
        snapshot.till,
        endingCash,
        closedAt,
        summary.grossSales,
        summary.till.totalCashSales
    )
    // The closed till and closedAt replace the snapshot's till and time; a null closedAt gives a
    // null time.
    val closedSummary = summary.copy(till = closedTill, time = closedAt)
    try {
        printSummary(closedSummary)
    } catch (cancellation: CancellationException) {
        // Rethrown so that coroutine cancellation still propagates instead of being swallowed
        // below.
        throw cancellation
    } catch (exception: Exception) {
        // Printing is useful but not allowed to prevent the till from closing.
    }
    return closedSummary
}
