/*
 * Builds a till closure summary from a till's tickets, receipts, payments, cash movements and
 * returns, then closes the till and prints the summary. The view model loads a snapshot when the
 * screen appears, to show the expected cash and the variance rule. It collects the counted cash
 * through a keypad and steps through the blind count reveal and variance confirmation. Closing
 * rereads the data on the IO dispatcher, writes the closed till and prints on a best-effort basis
 * before the UI state is marked closed. The busy flag blocks input and repeat closes while that
 * work runs.
 */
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
import com.garnevel.core.model.EMPTY_UUID
import com.garnevel.core.posui.till.BlindCount
import com.garnevel.mixedrice.lite.di.AppContainer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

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
    // Receipts count for this till if they carry its id or belong to one of its tickets, so a
    // receipt stored under another till id is still picked up through its ticket.
    val tillTickets = tickets.filter { it.tillId == till.salesTillId }
    val ticketIds = tillTickets.mapTo(HashSet()) { it.ticketId }
    val tillReceipts = receipts.filter { it.tillId == till.salesTillId || it.ticketId in ticketIds }
    // Payments prefer the tickets and fall back to the receipts only when the tickets have none,
    // while line items prefer the receipts and fall back to the tickets.
    val payments = tillTickets.flatMap { it.payments }.ifEmpty { tillReceipts.flatMap { it.payments } }
    val items = tillReceipts.flatMap { it.items }.ifEmpty { tillTickets.flatMap { it.items } }

    return TillClosureSnapshot(
        summary = TillClosureSummaryFactory.create(
            till = till,
            payments = payments,
            paymentTypes = paymentTypes,
            receipts = tillReceipts,
            lineItems = items,
            cashMovements = cashMovements.filter { it.salesTillId == till.salesTillId },
            printedAt = at,
            returnedReceipts = returnedReceipts.filter { it.returnedTillId == till.salesTillId },
            products = products,
        ),
    )
}

suspend fun closeTillAndPrintSummary(
    snapshot: TillClosureSnapshot,
    endingCash: BigDecimal,
    closedAt: OffsetDateTime,
    buildTill: (SalesTill, BigDecimal, OffsetDateTime, BigDecimal?, BigDecimal?) -> SalesTill,
    printSummary: suspend (TillClosureSummary) -> Boolean,
): SalesTill =
    closeTillAndBuildSummary(snapshot, endingCash, closedAt, buildTill, printSummary).till

suspend fun closeTillAndBuildSummary(
    snapshot: TillClosureSnapshot,
    endingCash: BigDecimal,
    closedAt: OffsetDateTime,
    buildTill: (SalesTill, BigDecimal, OffsetDateTime, BigDecimal?, BigDecimal?) -> SalesTill,
    printSummary: suspend (TillClosureSummary) -> Boolean,
): TillClosureSummary {
    // The till writer receives the counted cash, the close time, the snapshot's gross sales and
    // its till's cash sales.
    val closed = buildTill(
        snapshot.till,
        endingCash,
        closedAt,
        snapshot.summary.grossSales,
        snapshot.summary.till.totalCashSales,
    )
    // The summary keeps the snapshot's totals but takes the closed till, and the close time as its
    // print time.
    val closedSummary = snapshot.summary.copy(till = closed, printedAt = closedAt)
    try {
        printSummary(closedSummary)
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the surrounding coroutine still stops; any other print error
        // is swallowed, and the print result is not checked.
        throw e
    } catch (_: Exception) {
        // Printing is best-effort; failures are ignored.
    }
    return closedSummary
}

class TillClosureViewModel(private val container: AppContainer) {
    private val _state = MutableStateFlow(TillClosureUiState())
    val state: StateFlow<TillClosureUiState> = _state.asStateFlow()

    fun onAppear() {
        // Starting from a default state clears leftover text or a closed flag from an earlier
        // visit.
        _state.value = TillClosureUiState()
        // Both the snapshot and the cash-variance rule are read on the IO dispatcher,
        // keeping database access off the main thread.
        container.scope.launch {
            val snapshot = withContext(Dispatchers.IO) {
                // loadSnapshot falls back to a bare summary for the current till when reading
                // fails, so a read error still yields a snapshot here.
                loadSnapshot(OffsetDateTime.now())
            }
            val rule = withContext(Dispatchers.IO) { container.settingStore.cashVarianceRule() }
            _state.update {
                it.copy(expectedCash = snapshot.expectedCash, cashVarianceRule = rule, blind = BlindCount(rule.blindCount))
            }
        }
    }

    fun onKey(k: String) {
        // Keys are ignored while a blind count is locked or a close is running.
        _state.update { if (it.blind.locked || it.busy) it else it.copy(amountText = applyKey(it.amountText, k)) }
    }

    fun onDelete() {
        _state.update { if (it.blind.locked || it.busy) it else it.copy(amountText = it.amountText.dropLast(1)) }
    }

    /** Drops the count so the ending cash can be typed again. */
    fun recount() {
        _state.update { it.copy(amountText = "", pendingVarianceConfirm = false, blind = it.blind.reset()) }
    }

    /** Reveals a hidden blind count; otherwise closes the till or first asks to confirm the variance.
     *  Does nothing while busy or before an ending cash is entered. */
    fun confirm() {
        if (_state.value.busy || !_state.value.endingCashEntered) return
        // A hidden blind count is revealed first, so in blind mode this confirm only reveals, and
        // the variance check waits for a later confirm.
        if (_state.value.blind.hidden) {
            _state.update { it.copy(blind = it.blind.reveal(it.endingCashEntered)) }
        } else if (!_state.value.varianceNeedsConfirmation) {
            closeNow()
        } else {
            _state.update { it.copy(pendingVarianceConfirm = true) }
        }
    }

    /** In blind mode a dismissed variance forces a recount. */
    fun dismissVarianceConfirm() {
        if (_state.value.blind.enabled) recount()
        else _state.update { it.copy(pendingVarianceConfirm = false) }
    }

    fun confirmVarianceAndClose() {
        _state.update { it.copy(pendingVarianceConfirm = false) }
        closeNow()
    }

    private fun closeNow() {
        if (_state.value.busy) return
        // Without a parsable counted amount nothing happens, and busy stays false.
        val counted = _state.value.countedCash ?: return
        // Busy is set before launching, so a second call returns at the guard above until this
        // close finishes or fails.
        _state.update { it.copy(busy = true) }
        container.scope.launch {
            val summary = try { withContext(Dispatchers.IO) {
                val now = OffsetDateTime.now()
                // The snapshot is read again at close time rather than reusing the one from
                // onAppear, so sales made since the screen opened are included.
                val snapshot = readSnapshot(now)
                closeTillAndBuildSummary(
                    snapshot = snapshot,
                    endingCash = counted,
                    closedAt = now,
                    buildTill = container.tillWriter::closeTill,
                    printSummary = container::printTillClosureSummary,
                )
            } } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                // A failed read or close leaves the till open so the close can be tried again.
                _state.update { it.copy(busy = false) }
                return@launch
            }
            // These steps run only after a successful close, and the UI is marked closed last.
            container.triggerDrain()
            container.liteOrders.setTillOpen(false)
            _state.update { it.copy(busy = false, closed = true, closedSummary = summary) }
        }
    }

    /**
     * Any failure while reading yields a snapshot with just the current till and the time, leaving
     * the other summary fields at their defaults.
     */
    private fun loadSnapshot(nowOdt: OffsetDateTime): TillClosureSnapshot = runCatching {
        readSnapshot(nowOdt)
    }.getOrElse {
        TillClosureSnapshot(
            summary = TillClosureSummary(
                till = container.currentTill,
                printedAt = nowOdt,
            ),
        )
    }

    private fun readSnapshot(nowOdt: OffsetDateTime): TillClosureSnapshot = run {
        val till = container.currentTill
        val tickets = container.salesStore.ticketsByTill(till.salesTillId)
        // Receipt ids come from both item and payment lines. The empty id is skipped, duplicates
        // are removed and ids with no stored receipt are dropped, and product ids from the items
        // are gathered the same way.
        val receiptIds = tickets.flatMap { ticket ->
            ticket.items.map { it.receiptId } + ticket.payments.map { it.receiptId }
        }
        calculateTillClosureSnapshot(
            till = till,
            tickets = tickets,
            paymentTypes = container.paymentTypeStore.all(),
            cashMovements = container.cashMovementStore.all(),
            returnedReceipts = container.returnedReceiptStore.all(Long.MAX_VALUE),
            at = nowOdt,
            receipts = receiptIds
                .asSequence()
                .filter { it != EMPTY_UUID }
                .distinct()
                .mapNotNull(container.salesStore::receipt)
                .toList(),
            products = tickets
                .asSequence()
                .flatMap { it.items.asSequence() }
                .map { it.productId }
                .filter { it != EMPTY_UUID }
                .distinct()
                .mapNotNull(container.productStore::getById)
                .toList(),
        )
    }

    /**
     * Decimal keypad: at most one decimal point and at most two digits after it;
     * a lone "0" is replaced by the next digit.
     */
    private fun applyKey(current: String, key: String): String {
        // A decimal point is added only once, with a leading zero on empty input, so "." on empty
        // text gives "0.".
        if (key == ".") {
            if (current.contains(".")) return current
            return if (current.isEmpty()) "0." else "$current."
        }
        val dot = current.indexOf('.')
        // After two decimals, further digits are ignored: for "12.34" the length 5 minus the point
        // index 2 is 3, while "12.3" gives 2 and still accepts a digit.
        if (dot >= 0 && current.length - dot > 2) return current // max 2 decimals
        // A lone "0" is replaced, so "0" then "5" gives "5" rather than "05".
        return if (current == "0") key else current + key
    }
}
