/*
 * Builds a till-closure summary from the sales, receipts, cash movements and returns recorded for
 * the current till, and drives the keypad screen that counts the till's ending cash. The view
 * model publishes an immutable state through a StateFlow. onAppear loads the expected cash and
 * variance rule, key presses edit the amount text, and confirm moves through an optional
 * blind-count reveal and a variance confirmation before closing. Closing re-reads the data at that
 * moment, writes the closed till, then prints, and the screen is marked closed only after the
 * write succeeds.
 */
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
import com.garnevel.core.model.EMPTY_UUID
import com.garnevel.core.posui.till.BlindCount
import com.garnevel.service.lite.di.AppContainer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Keeps only records belonging to this till. Payments come from the tickets and fall back to
 * receipt payments when the tickets carry none; line items prefer receipts and fall back to ticket
 * items.
 */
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
    // A receipt counts if it names this till or belongs to one of its tickets, so receipts for
    // this till's tickets are kept even when their own till id differs.
    val tillReceipts = receipts.filter { it.tillId == till.salesTillId || it.ticketId in tillTicketIds }
    val payments = tillTickets.flatMap { it.payments }.ifEmpty { tillReceipts.flatMap { it.payments } }
    val items = tillReceipts.flatMap { it.items }.ifEmpty { tillTickets.flatMap { it.items } }
    val movements = cashMovements.filter { it.salesTillId == till.salesTillId }
    val returned = returnedReceipts.filter { it.returnedTillId == till.salesTillId }

    val summary = TillClosureSummaryFactory.create(
        till = till,
        payments = payments,
        paymentTypes = paymentTypes,
        receipts = tillReceipts,
        lineItems = items,
        cashMovements = movements,
        printedAt = at,
        products = products,
        returnedReceipts = returned,
    )

    return TillClosureSnapshot(summary = summary)
}

/**
 * Runs the same close as closeTillAndBuildSummary but returns only the closed till.
 */
suspend fun closeTillAndPrintSummary(
    snapshot: TillClosureSnapshot,
    finalCash: BigDecimal?,
    at: OffsetDateTime,
    closeTill: (SalesTill, BigDecimal?, OffsetDateTime, BigDecimal?, BigDecimal?) -> SalesTill,
    print: suspend (TillClosureSummary) -> Boolean,
): SalesTill = closeTillAndBuildSummary(snapshot, finalCash, at, closeTill, print).till

/**
 * Closes before printing, so a failed or false print never undoes or blocks the closure. The
 * returned summary is the same whether printing succeeds, returns false or throws.
 */
suspend fun closeTillAndBuildSummary(
    snapshot: TillClosureSnapshot,
    finalCash: BigDecimal?,
    at: OffsetDateTime,
    closeTill: (SalesTill, BigDecimal?, OffsetDateTime, BigDecimal?, BigDecimal?) -> SalesTill,
    print: suspend (TillClosureSummary) -> Boolean,
): TillClosureSummary {
    // Sales totals come from the snapshot taken before closing, so they are passed to the writer
    // rather than recomputed.
    val closed = closeTill(
        snapshot.till,
        finalCash,
        at,
        snapshot.summary.grossSales,
        snapshot.summary.till.totalCashSales,
    )
    // The printed and returned summary carries the till as closeTill returned it, not the open
    // till from the snapshot.
    val closureSummary = snapshot.summary.copy(till = closed, printedAt = at)
    try {
        print(closureSummary)
    } catch (e: Exception) {
        // Cancellation is rethrown so the calling coroutine still stops when cancelled.
        if (e is CancellationException) throw e
        // Printing failure should not stop the closure.
    }
    return closureSummary
}

class TillClosureViewModel(
    private val container: AppContainer,
) {
    private val _state = MutableStateFlow(TillClosureUiState())
    val state: StateFlow<TillClosureUiState> = _state.asStateFlow()

    /**
     * Resets to a fresh state first, then loads on the IO dispatcher. loadSnapshot does not throw,
     * so the expected cash is at worst whatever the empty fallback summary gives.
     */
    fun onAppear() {
        _state.value = TillClosureUiState()
        container.scope.launch {
            val snapshot = withContext(Dispatchers.IO) {
                loadSnapshot(OffsetDateTime.now())
            }
            val rule = withContext(Dispatchers.IO) {
                container.settingStore.cashVarianceRule()
            }
            // The update copies the current state, so digits typed while loading are kept.
            _state.update {
                it.copy(
                    expectedCash = snapshot.expectedCash,
                    cashVarianceRule = rule,
                    blind = BlindCount(rule.blindCount),
                )
            }
        }
    }

    /**
     * Keys are ignored while a blind count is locked or a close is running.
     */
    fun onKey(k: String) = _state.update {
        if (it.blind.locked || it.busy) it
        else it.copy(amountText = applyKey(it.amountText, k))
    }

    fun onDelete() = _state.update {
        if (it.blind.locked || it.busy) it else it.copy(amountText = it.amountText.dropLast(1))
    }

    /** Clears the count for a recount. On a blind count this also returns the
     *  flow to its first phase (see [BlindCount.reset]). */
    fun recount() = _state.update {
        it.copy(amountText = "", pendingVarianceConfirm = false, blind = it.blind.reset())
    }

    /**
     * One entry point with three outcomes. A hidden blind count is revealed first, so a second
     * confirm is needed. A variance the rule does not treat as significant closes at once.
     * Otherwise a confirmation is raised for confirmVarianceAndClose or dismissVarianceConfirm to
     * answer.
     */
    fun confirm() {
        if (_state.value.busy || !_state.value.endingCashEntered) return
        if (_state.value.blind.hidden) {
            _state.update { it.copy(blind = it.blind.reveal(it.endingCashEntered)) }
        } else if (!_state.value.varianceNeedsConfirmation) {
            closeNow()
        } else {
            _state.update { it.copy(pendingVarianceConfirm = true) }
        }
    }

    fun dismissVarianceConfirm() {
        // On a blind count, backing out of the variance check starts a fresh attempt.
        if (_state.value.blind.enabled) recount()
        else _state.update { it.copy(pendingVarianceConfirm = false) }
    }

    fun confirmVarianceAndClose() {
        _state.update { it.copy(pendingVarianceConfirm = false) }
        closeNow()
    }

    /**
     * The busy flag is set before launching, and a second call returns early while the first is
     * still running. The counted amount is captured now, so later key presses cannot change what
     * gets written.
     */
    private fun closeNow() {
        if (_state.value.busy) return
        val countedCash = _state.value.countedCash ?: return
        _state.update { it.copy(busy = true) }
        container.scope.launch {
            val summary = try { withContext(Dispatchers.IO) {
                val now = OffsetDateTime.now()
                // Reads fresh data at close time instead of reusing the snapshot from onAppear, so
                // activity recorded since the screen opened is included.
                val snapshot = readSnapshot(now)
                closeTillAndBuildSummary(
                    snapshot = snapshot,
                    finalCash = countedCash,
                    at = now,
                    closeTill = { till, cash, at, sales, cashSales -> container.tillWriter.closeTill(till, cash ?: countedCash, at, sales, cashSales) },
                    print = container::printTillClosureSummary,
                )
            } } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                // A failed read or close leaves the till open so the close can be tried again.
                _state.update { it.copy(busy = false) }
                return@launch
            }
            // Runs only after a successful close, and before the state reports closed.
            container.triggerDrain()
            _state.update { it.copy(busy = false, closed = true, closedSummary = summary) }
        }
    }

    /**
     * Any failure while reading gives a summary holding only the current till and time, so the
     * screen still opens.
     */
    private fun loadSnapshot(now: OffsetDateTime): TillClosureSnapshot {
        try {
            return readSnapshot(now)
        } catch (_: Throwable) {
            return TillClosureSnapshot(
                summary = TillClosureSummary(
                    till = container.currentTill,
                    printedAt = now,
                ),
            )
        }
    }

    private fun readSnapshot(now: OffsetDateTime): TillClosureSnapshot {
        run {
            val till = container.currentTill
            val tickets = container.salesStore.ticketsByTill(till.salesTillId)
            // Receipt ids are taken from both items and payments, with EMPTY_UUID and repeats
            // dropped. Ids with no stored receipt are skipped by mapNotNull.
            val receipts = tickets.asSequence()
                .flatMap { ticket ->
                    ticket.items.map { it.receiptId } + ticket.payments.map { it.receiptId }
                }
                .filter { it != EMPTY_UUID }
                .distinct()
                .mapNotNull(container.salesStore::receipt)
                .toList()
            val products = tickets.asSequence()
                .flatMap { it.items.asSequence() }
                .map { it.productId }
                .filter { it != EMPTY_UUID }
                .distinct()
                .mapNotNull(container.productStore::getById)
                .toList()
            return calculateTillClosureSnapshot(
                till = till,
                tickets = tickets,
                paymentTypes = container.paymentTypeStore.all(),
                cashMovements = container.cashMovementStore.all(),
                returnedReceipts = container.returnedReceiptStore.all(limit = Long.MAX_VALUE),
                at = now,
                receipts = receipts,
                products = products,
            )
        }
    }

    /**
     * Allows at most one point and two decimals. "" with "." gives "0."; "0" with "5" gives "5".
     * "12.3" with "4" gives "12.34" (4 - 2 = 2, not over 2), while "12.34" with "5" stays
     * unchanged (5 - 2 = 3).
     */
    private fun applyKey(current: String, key: String): String = when {
        key == "." -> {
            if (current.contains(".")) current else if (current.isEmpty()) "0." else "$current."
        }
        else -> {
            val decimalIndex = current.indexOf('.')
            val atMaxDecimals = decimalIndex >= 0 && current.length - decimalIndex > 2
            when {
                atMaxDecimals -> current
                current == "0" -> key
                else -> current + key
            }
        }
    }
}
