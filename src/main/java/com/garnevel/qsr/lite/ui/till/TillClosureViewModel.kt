/*
 * Builds a till closure summary from the current till's tickets, receipts, payments, cash
 * movements and returns, then closes the till and tries to print that summary. The view model
 * loads a snapshot when the screen appears, to show expected cash and apply the variance rule, and
 * collects the counted amount from a keypad. Confirming first reveals a hidden blind count, then
 * asks about a significant variance, and only then closes. Closing rereads the stores, closes the
 * till through the container's writer, attempts a print, then triggers a drain and marks the till
 * closed. All screen state lives in one state flow changed by copy, and the busy flag blocks key
 * entry and a second close while one runs.
 */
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
import com.garnevel.core.model.EMPTY_UUID
import com.garnevel.core.posui.till.BlindCount
import com.garnevel.qsr.lite.di.AppContainer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Pure computation over already-loaded lists, filtering everything to the given till by its id;
 * receipts and products default to empty.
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
    // A closure report covers this till's tickets and the receipts of this till or of those tickets;
    // saved tickets add no payments or items.
    val tillTickets = tickets.filter { it.tillId == till.salesTillId }
    val ticketIds = tillTickets.map(Ticket::ticketId).toSet()
    // A receipt from another till is still included when it belongs to one of this till's tickets.
    val tillReceipts = receipts.filter { it.tillId == till.salesTillId || it.ticketId in ticketIds }

    // Payments prefer the non-saved tickets and fall back to receipt payments only when those
    // yield none, e.g. when every ticket is saved.
    val rawPayments = tillTickets.filterNot { it.status == TicketStatus.Saved }.flatMap { it.payments }
        .ifEmpty { tillReceipts.flatMap { it.payments } }
    // Items use the opposite preference: receipt items first, ticket items only if the receipts
    // have none.
    val rawSoldItems = tillReceipts.flatMap { it.items }.ifEmpty { tillTickets.filterNot { it.status == TicketStatus.Saved }.flatMap { it.items } }

    return TillClosureSnapshot(
        summary = TillClosureSummaryFactory.create(
            till = till,
            payments = rawPayments,
            paymentTypes = paymentTypes,
            receipts = tillReceipts,
            lineItems = rawSoldItems,
            cashMovements = cashMovements.filter { it.salesTillId == till.salesTillId },
            printedAt = at,
            returnedReceipts = returnedReceipts.filter { it.returnedTillId == till.salesTillId },
            products = products,
        ),
    )
}

/**
 * Same as closeTillAndBuildSummary but keeps only the closed till.
 */
suspend fun closeTillAndPrintSummary(
    snapshot: TillClosureSnapshot,
    endingCash: BigDecimal,
    at: OffsetDateTime,
    closeTill: (SalesTill, BigDecimal, OffsetDateTime, BigDecimal?, BigDecimal?) -> SalesTill,
    printTill: suspend (TillClosureSummary) -> Boolean,
): SalesTill = closeTillAndBuildSummary(snapshot, endingCash, at, closeTill, printTill).till

suspend fun closeTillAndBuildSummary(
    snapshot: TillClosureSnapshot,
    endingCash: BigDecimal,
    at: OffsetDateTime,
    closeTill: (SalesTill, BigDecimal, OffsetDateTime, BigDecimal?, BigDecimal?) -> SalesTill,
    printTill: suspend (TillClosureSummary) -> Boolean,
): TillClosureSummary {
    // Gross sales and cash sales come from the snapshot taken before closing, not from the till
    // that is returned.
    val closedTill = closeTill(
        snapshot.till,
        endingCash,
        at,
        snapshot.summary.grossSales,
        snapshot.summary.till.totalCashSales,
    )
    // The summary carries the till returned by closeTill and the close time as its print time.
    val printableSummary = snapshot.summary.copy(till = closedTill, printedAt = at)

    // The till is already closed here; a failed print does not undo that.
    try {
        printTill(printableSummary)
    } catch (cause: CancellationException) {
        // Rethrown so coroutine cancellation still propagates instead of being swallowed as a
        // print error.
        throw cause
    } catch (_: Exception) {
        // Print errors are ignored; the closed summary is still returned.
    }
    // Returned whether printing succeeded, returned false or threw.
    return printableSummary
}

class TillClosureViewModel(
    private val container: AppContainer,
) {
    private val _state = MutableStateFlow(TillClosureUiState())
    val state: StateFlow<TillClosureUiState> = _state.asStateFlow()

    fun onAppear() {
        // Resets synchronously, so a closed flag or summary from an earlier visit is cleared
        // before loading finishes.
        _state.value = TillClosureUiState()
        container.scope.launch {
            val snapshot = withContext(Dispatchers.IO) { loadSnapshot(OffsetDateTime.now()) }
            val rule = withContext(Dispatchers.IO) { container.settingStore.cashVarianceRule() }
            // Merged by copy so any digits typed while loading are kept.
            _state.update {
                it.copy(
                    expectedCash = snapshot.expectedCash,
                    cashVarianceRule = rule,
                    blind = BlindCount(rule.blindCount),
                )
            }
        }
    }

    fun onKey(k: String) = _state.update { if (it.blind.locked || it.busy) it else it.copy(amountText = applyKey(it.amountText, k)) }
    fun onDelete() = _state.update { if (it.blind.locked || it.busy) it else it.copy(amountText = it.amountText.dropLast(1)) }

    /**
     * Clears the amount, any pending variance prompt and the blind-count progress together.
     */
    fun recount() = _state.update { it.copy(amountText = "", pendingVarianceConfirm = false, blind = it.blind.reset()) }

    fun confirm() {
        val current = _state.value
        if (current.busy || !current.endingCashEntered) return

        // With a hidden blind count, the first confirm only reveals expected cash; a later confirm
        // goes on to the variance check.
        if (current.blind.hidden) {
            _state.update {
                val newBlind = it.blind.reveal(it.endingCashEntered)
                it.copy(blind = newBlind)
            }
            return
        }

        // A significant variance stops here; the screen then calls confirmVarianceAndClose or
        // dismissVarianceConfirm.
        if (current.varianceNeedsConfirmation) {
            _state.update { it.copy(pendingVarianceConfirm = true) }
            return
        }

        closeNow()
    }

    fun dismissVarianceConfirm() {
        // With a blind count enabled, declining the variance forces a fresh count rather than
        // letting the same amount be edited.
        if (_state.value.blind.enabled) {
            recount()
        } else {
            _state.update { it.copy(pendingVarianceConfirm = false) }
        }
    }

    fun confirmVarianceAndClose() {
        _state.update { it.copy(pendingVarianceConfirm = false) }
        closeNow()
    }

    private fun closeNow() {
        // The counted amount is captured before launching, so later key presses cannot change what
        // is closed with.
        val counted = _state.value.countedCash ?: return
        if (_state.value.busy) return
        _state.update { it.copy(busy = true) }
        container.scope.launch {
            try {
                val summary = withContext(Dispatchers.IO) {
                    val now = OffsetDateTime.now()
                    // Read again at close time instead of reusing the snapshot from onAppear, so
                    // sales made since then are included.
                    val snapshot = readSnapshot(now)
                    closeTillAndBuildSummary(
                        snapshot = snapshot,
                        endingCash = counted,
                        at = now,
                        closeTill = container.tillWriter::closeTill,
                    ) { printableSummary -> container.printTillClosureSummary(printableSummary) }
                }
                // These steps run only after the close and print step has returned normally.
                container.triggerDrain()
                container.liteOrders.setTillOpen(false)
                _state.update { it.copy(busy = false, closed = true, closedSummary = summary) }
            } catch (cause: CancellationException) {
                _state.update { it.copy(busy = false) }
                throw cause
            } catch (_: Throwable) {
                // Any other failure just clears busy and leaves closed false, so the user can
                // confirm again.
                _state.update { it.copy(busy = false) }
            }
        }
    }

    /**
     * This throws if any store read fails.
     */
    private fun readSnapshot(now: OffsetDateTime): TillClosureSnapshot = run {
        val till = container.currentTill
        val tickets = container.salesStore.ticketsByTill(till.salesTillId)
        // Receipt ids come from both ticket items and payments; EMPTY_UUID entries and duplicates
        // are dropped, and ids with no stored receipt are skipped by mapNotNull.
        val receiptIds = tickets.flatMap { ticket ->
            ticket.items.map { it.receiptId } + ticket.payments.map { it.receiptId }
        }.asSequence()
            .filter { it != EMPTY_UUID }
            .distinct()
        val receipts = receiptIds.mapNotNull(container.salesStore::receipt).toList()
        // Product ids come only from ticket items, filtered and deduplicated the same way.
        val productIds = tickets.asSequence()
            .flatMap { it.items.asSequence() }
            .map { it.productId }
            .filter { it != EMPTY_UUID }
            .distinct()
        val products = productIds.mapNotNull(container.productStore::getById).toList()
        calculateTillClosureSnapshot(
            till = till,
            tickets = tickets,
            paymentTypes = container.paymentTypeStore.all(),
            cashMovements = container.cashMovementStore.all(),
            returnedReceipts = container.returnedReceiptStore.all(Long.MAX_VALUE),
            at = now,
            receipts = receipts,
            products = products,
        )
    }

    /**
     * This never throws; it falls back to an empty summary if loading fails.
     */
    private fun loadSnapshot(now: OffsetDateTime): TillClosureSnapshot = try {
        readSnapshot(now)
    } catch (error: Throwable) {
        // On any failure fall back to an otherwise empty summary for the current till
        val till = container.currentTill
        // Only the till and print time are set; every other summary field keeps its default, so
        // expected cash may be null.
        TillClosureSnapshot(
            summary = TillClosureSummary(
                till = till,
                printedAt = now,
            ),
        )
    }

    // Appends a keypad entry, allowing one decimal point and at most two decimal places
    private fun applyKey(current: String, key: String): String = if (key == ".") {
        // A point on empty input gives "0."; a second point is ignored.
        if (current.contains(".")) current else if (current.isEmpty()) "0." else "$current."
    } else {
        // Digits after the point, e.g. "12.3" has the point at 2 and length 4, giving 1; no point
        // gives 0.
        val decimals = current.indexOf('.').takeIf { it >= 0 }?.let { current.length - it - 1 } ?: 0
        when {
            // Further digits are dropped once two decimals exist, so "12.34" plus "5" stays
            // "12.34".
            decimals >= 2 -> current
            // A lone leading zero is replaced, so "0" plus "7" becomes "7", while "0." keeps its
            // zero.
            current == "0" -> key
            else -> current + key
        }
    }
}
