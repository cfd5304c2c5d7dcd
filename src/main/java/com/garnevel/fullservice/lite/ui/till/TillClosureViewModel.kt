/*
 * Builds till closure summaries from stored tickets, receipts, movements and returns, and drives
 * the till-closing screen through a state flow. onAppear loads a snapshot to show the expected
 * cash and the variance rule, and key presses build the counted amount. confirm then reveals a
 * blind count, asks for variance confirmation, or closes the till. Closing reloads the snapshot at
 * close time, closes the till, prints, then triggers a drain and marks the till closed. The busy
 * flag keeps a second close from starting while one is running.
 */
package com.garnevel.fullservice.lite.ui.till

import com.garnevel.core.model.CashMovement
import com.garnevel.core.model.EMPTY_UUID
import com.garnevel.core.model.PaymentType
import com.garnevel.core.model.Product
import com.garnevel.core.model.Receipt
import com.garnevel.core.model.ReturnedReceipt
import com.garnevel.core.model.SalesTill
import com.garnevel.core.model.Ticket
import com.garnevel.core.model.TillClosureSummary
import com.garnevel.core.posui.till.BlindCount
import com.garnevel.feature.till.TillClosureSummaryFactory
import com.garnevel.fullservice.lite.di.AppContainer
import java.math.BigDecimal
import java.time.OffsetDateTime
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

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
    // A receipt counts for this till if it carries the till's id or belongs to one of the till's
    // tickets, even when its own tillId differs.
    val tillReceipts = receipts.filter { receipt -> receipt.tillId == till.salesTillId || receipt.ticketId in receiptTicketIds }
    val summary = TillClosureSummaryFactory.create(
        till = till,
        payments = tillTickets.flatMap(Ticket::payments).ifEmpty { tillReceipts.flatMap(Receipt::payments) },
        paymentTypes = paymentTypes,
        receipts = tillReceipts,
        lineItems = tillReceipts.flatMap(Receipt::items).ifEmpty { tillTickets.flatMap(Ticket::items) },
        cashMovements = cashMovements.filter { movement -> movement.salesTillId == till.salesTillId },
        returnedReceipts = returnedReceipts.filter { receipt -> receipt.returnedTillId == till.salesTillId },
        products = products,
        printedAt = at
    )
    return TillClosureSnapshot(summary = summary)
}

/**
 * Same close-and-print flow, returning only the closed till.
 */
internal suspend fun closeTillAndPrintSummary(
    snapshot: TillClosureSnapshot,
    endingCash: BigDecimal,
    closedAt: OffsetDateTime,
    closeTill: (
        till: SalesTill,
        endingCash: BigDecimal,
        closedAt: OffsetDateTime,
        salesCapturedTotal: BigDecimal?,
        cashSalesCapturedTotal: BigDecimal?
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
    endingCash: BigDecimal,
    closedAt: OffsetDateTime,
    closeTill: (
        till: SalesTill,
        endingCash: BigDecimal,
        closedAt: OffsetDateTime,
        salesCapturedTotal: BigDecimal?,
        cashSalesCapturedTotal: BigDecimal?
    ) -> SalesTill,
    printSummary: suspend (TillClosureSummary) -> Boolean
): TillClosureSummary {
    val summary = snapshot.summary
    // The writer gets the snapshot's gross sales as the captured sales total and the till's cash
    // sales as the captured cash total.
    val closedTill = closeTill(
        snapshot.till,
        endingCash,
        closedAt,
        summary.grossSales,
        summary.till.totalCashSales
    )
    // The closed till and closedAt replace the snapshot's till and time.
    val closedSummary = summary.copy(till = closedTill, printedAt = closedAt)
    // The print result is ignored and print errors are swallowed, so the closed summary is
    // returned either way; cancellation is still rethrown so the coroutine stops.
    try {
        printSummary(closedSummary)
    } catch (cancellation: CancellationException) {
        throw cancellation
    } catch (exception: Exception) {
        // Printing is useful but not allowed to prevent the till from closing.
    }
    return closedSummary
}

class TillClosureViewModel(private val container: AppContainer) {
    private val _state = MutableStateFlow(TillClosureUiState())
    val state: StateFlow<TillClosureUiState> = _state.asStateFlow()

    fun onAppear() {
        _state.value = TillClosureUiState()
        container.scope.launch {
            val snapshot = withContext(Dispatchers.IO) {
                val at = OffsetDateTime.now()
                // If loading fails, a summary holding only the current till and time is used, so
                // the screen still opens.
                runCatching { loadSnapshot(at) }.getOrElse { TillClosureSnapshot(TillClosureSummary(container.currentTill, printedAt = at)) }
            }
            val rule = withContext(Dispatchers.IO) { container.settingStore.cashVarianceRule() }
            _state.update { it.copy(expectedCash = snapshot.expectedCash, cashVarianceRule = rule, blind = BlindCount(rule.blindCount)) }
        }
    }

    /**
     * Typing is ignored while the blind count is locked or a close is running; deletion follows
     * the same rule.
     */
    fun onKey(k: String) = _state.update { if (it.blind.locked || it.busy) it else it.copy(amountText = applyKey(it.amountText, k)) }
    fun onDelete() = _state.update { if (it.blind.locked || it.busy) it else it.copy(amountText = it.amountText.dropLast(1)) }
    /**
     * Clears the amount and any pending confirmation dialog, and resets the blind count.
     */
    fun recount() = _state.update { it.copy(amountText = "", pendingVarianceConfirm = false, blind = it.blind.reset()) }

    fun confirm() {
        val current = _state.value
        // Nothing happens while closing or until the amount parses as a number.
        if (current.busy || !current.endingCashEntered) return
        // With a hidden blind count the first confirm only reveals it; a later confirm then checks
        // the variance and either closes or asks for confirmation.
        if (current.blind.hidden) _state.update { it.copy(blind = it.blind.reveal(it.endingCashEntered)) }
        else if (!_state.value.varianceNeedsConfirmation) closeNow()
        else _state.update { it.copy(pendingVarianceConfirm = true) }
    }

    /**
     * With blind counting enabled, dismissing forces a full recount; otherwise only the dialog is
     * closed and the typed amount stays.
     */
    fun dismissVarianceConfirm() { if (_state.value.blind.enabled) recount() else _state.update { it.copy(pendingVarianceConfirm = false) } }
    fun confirmVarianceAndClose() { _state.update { it.copy(pendingVarianceConfirm = false) }; closeNow() }

    private fun closeNow() {
        val current = _state.value
        if (current.busy) return
        // The counted amount is read before launching, and busy is set before the coroutine
        // starts, so a second call returns early.
        val counted = current.countedCash ?: return
        _state.update { it.copy(busy = true) }
        container.scope.launch {
            try {
                val summary = withContext(Dispatchers.IO) {
                    val closedAt = OffsetDateTime.now()
                    // The snapshot is rebuilt at closing time rather than reusing the one from
                    // onAppear, so sales made after the screen opened are included.
                    val snapshot = loadSnapshot(closedAt)
                    closeTillAndBuildSummary(
                        snapshot = snapshot,
                        endingCash = counted,
                        closedAt = closedAt,
                        closeTill = container.tillWriter::closeTill,
                        printSummary = container::printTillClosureSummary,
                    )
                }
                // These run only after the close succeeded; on any failure busy is cleared while
                // closed stays false, so the user can try again.
                container.triggerDrain()
                container.liteOrders.setTillOpen(false)
                _state.update { it.copy(busy = false, closed = true, closedSummary = summary) }
            } catch (cancellation: CancellationException) {
                _state.update { it.copy(busy = false) }
                throw cancellation
            } catch (exception: Exception) {
                _state.update { it.copy(busy = false) }
            }
        }
    }

    private fun loadSnapshot(closedAt: OffsetDateTime): TillClosureSnapshot = run {
        val till = container.currentTill
        val tickets = container.salesStore.ticketsByTill(till.salesTillId)
        // Receipt ids come from both items and payments; EMPTY_UUID is dropped, duplicates are
        // removed, and ids the store cannot find are skipped.
        val receipts = tickets.flatMap { it.items.map { item -> item.receiptId } + it.payments.map { payment -> payment.receiptId } }
            .asSequence().filterNot { it == EMPTY_UUID }.distinct().mapNotNull(container.salesStore::receipt).toList()
        val products = tickets.asSequence().flatMap { it.items.asSequence() }.map { it.productId }.filterNot { it == EMPTY_UUID }.distinct()
            .mapNotNull(container.productStore::getById).toList()
        calculateTillClosureSnapshot(till, tickets, container.paymentTypeStore.all(), container.cashMovementStore.all(), container.returnedReceiptStore.all(Long.MAX_VALUE), closedAt, receipts, products)
    }

    // Accepts at most two digits after the decimal point.
    private fun applyKey(current: String, key: String): String {
        if (key == ".") {
            if (current.contains(".")) return current
            return if (current.isEmpty()) "0." else "$current."
        }
        // Example: "12.3" has the dot at 2 and length 4, so 4 - 2 = 2 lets "12.34" through, while
        // "12.34" gives 3 and blocks further digits.
        val dot = current.indexOf('.')
        if (dot >= 0 && current.length - dot > 2) return current
        // A lone "0" is replaced by the key, so typing 0 then 5 gives "5", while "0." followed by
        // 5 gives "0.5".
        return if (current == "0") key else "$current$key"
    }
}
