package com.garnevel.retail.lite.ui.till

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
import com.garnevel.retail.lite.di.AppContainer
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

/**
 * State holder for the till-closure flow: the cashier enters the ending cash,
 * the variance is surfaced, and closing the till builds and prints a summary.
 */
class TillClosureViewModel(private val container: AppContainer) {
    private val _state = MutableStateFlow(TillClosureUiState())
    val state: StateFlow<TillClosureUiState> = _state.asStateFlow()

    fun onAppear() {
        // Reset so re-appearing the screen doesn't show a stale aggregate / blind lock.
        _state.value = TillClosureUiState()
        container.scope.launch {
            val snapshot = withContext(Dispatchers.IO) { loadSnapshot(OffsetDateTime.now()) }
            val rule = withContext(Dispatchers.IO) { container.settingStore.cashVarianceRule() }
            _state.update { it.copy(expectedCash = snapshot.expectedCash, cashVarianceRule = rule, blind = BlindCount(rule.blindCount)) }
        }
    }

    /** Appends [k] to the amount unless blind is locked / a save is in flight. */
    fun onKey(k: String) {
        _state.update { if (it.blind.locked || it.busy) it else it.copy(amountText = applyKey(it.amountText, k)) }
    }

    /** Removes the last character of the amount unless blind is locked / a save is in flight. */
    fun onDelete() {
        _state.update { if (it.blind.locked || it.busy) it else it.copy(amountText = it.amountText.dropLast(1)) }
    }

    /** Abandons the blind count and returns to the count stage. */
    fun recount() {
        _state.update { it.copy(amountText = "", pendingVarianceConfirm = false, blind = it.blind.reset()) }
    }

    fun confirm() {
        // Ignored while a save runs or before ending cash is entered.
        if (_state.value.busy || !_state.value.endingCashEntered) return
        if (_state.value.blind.hidden) {
            // The first confirm on a hidden blind count only reveals it; a later confirm proceeds.
            _state.update { it.copy(blind = it.blind.reveal(it.endingCashEntered)) }
            return
        }
        if (!_state.value.varianceNeedsConfirmation) closeNow() else _state.update { it.copy(pendingVarianceConfirm = true) }
    }

    /** Discards a blind reveal: back to a fresh blind count. */
    fun dismissVarianceConfirm() {
        // With blind counting the count restarts; otherwise only the flag is cleared.
        if (_state.value.blind.enabled) recount()
        else {
            _state.update { it.copy(pendingVarianceConfirm = false) }
        }
    }

    fun confirmVarianceAndClose() {
        _state.update { it.copy(pendingVarianceConfirm = false) }
        closeNow()
    }

    private fun closeNow() {
        if (_state.value.busy) return
        // Nothing is closed until a counted amount exists.
        val counted = _state.value.countedCash ?: return
        // Set before launching so repeated confirms return early while the close runs.
        _state.update { it.copy(busy = true) }
        container.scope.launch {
            val summary = try {
                withContext(Dispatchers.IO) {
                    // One timestamp serves both the snapshot and the close, so the summary and the
                    // closing record share the same time.
                    val closedAt = OffsetDateTime.now()
                    val snapshot = readSnapshot(closedAt)
                    closeTillAndBuildSummary(
                        snapshot = snapshot,
                        endingCash = counted,
                        at = closedAt,
                        closeTill = container.tillWriter::closeTill,
                        printSummary = container::printTillClosureSummary
                    )
                }
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                // A failed read or close leaves the till open so the close can be tried again.
                _state.update { it.copy(busy = false) }
                return@launch
            }
            container.triggerDrain()
            container.appOrders.onTillClosed()
            _state.update { it.copy(busy = false, closed = true, closedSummary = summary) }
        }
    }

    private fun loadSnapshot(closedAt: OffsetDateTime): TillClosureSnapshot =
        runCatching { readSnapshot(closedAt) }
            .getOrElse { TillClosureSnapshot(summary = TillClosureSummary(till = container.currentTill, printedAt = closedAt)) }

    private fun readSnapshot(closedAt: OffsetDateTime): TillClosureSnapshot =
        run {
            val till = container.currentTill
            val tickets = container.salesStore.ticketsByTill(till.salesTillId)
            // Receipt ids come from both item lines and payments; the empty UUID is skipped and
            // duplicates removed, so each receipt is fetched once.
            val receiptIds = tickets.flatMap { it.items.map { line -> line.receiptId } + it.payments.map { payment -> payment.receiptId } }
                .asSequence()
                .filter { it != EMPTY_UUID }
                .distinct()
                .toList()
            // Ids with no stored receipt are dropped.
            val salesReceipts = receiptIds.mapNotNull(container.salesStore::receipt)
            val products = tickets
                .flatMap { it.items }
                .map { it.productId }
                .filter { it != EMPTY_UUID }
                .distinct()
                .mapNotNull(container.productStore::getById)
            calculateTillClosureSnapshot(
                till = till,
                tickets = tickets,
                paymentTypes = container.paymentTypeStore.all(),
                cashMovements = container.cashMovementStore.all(),
                returnedReceipts = container.returnedReceiptStore.all(Long.MAX_VALUE),
                at = closedAt,
                receipts = salesReceipts,
                products = products
            )
        }

    private fun applyKey(
        current: String,
        key: String
    ): String =
        when (key) {
            "." -> if (!current.contains(".")) if (current.isEmpty()) "0." else "$current." else current
            else -> {
                val dot = current.indexOf('.')
                // Max 2 decimal places — extra key presses are dropped.
                if (dot >= 0 && current.length - dot > 2) current else if (current == "0") key else current + key
            }
        }
}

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
        BigDecimal?,
        BigDecimal?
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
    closeTill: (SalesTill, BigDecimal, OffsetDateTime, BigDecimal?, BigDecimal?) -> SalesTill,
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
    val summary = snapshot.summary.copy(till = closedTill, printedAt = at)
    // The till is already closed, so the print result is ignored and print errors still return the
    // summary; cancellation is rethrown so coroutine cancellation still propagates.
    return try { printSummary(summary); summary } catch (error: CancellationException) { throw error } catch (_: Exception) { summary }
}
