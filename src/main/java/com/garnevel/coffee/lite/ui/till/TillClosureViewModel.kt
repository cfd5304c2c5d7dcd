/*
 * Builds a till closure summary from stored sales data and drives closing the till from the
 * screen. calculateTillClosureSnapshot narrows tickets, receipts, cash movements and returns to
 * one till and passes them to TillClosureSummaryFactory, and loadSnapshot gathers the current
 * till's data from the container's stores to feed it. The view model keeps one TillClosureUiState
 * flow. onAppear loads the expected cash and the variance rule, key presses build the counted
 * amount, and confirm steps through the blind reveal, variance confirmation and close. Closing
 * reloads a fresh snapshot, closes the till through closeTillAndBuildSummary, prints on a
 * best-effort basis and then marks the screen closed.
 */
package com.garnevel.coffee.lite.ui.till

import com.garnevel.coffee.lite.di.AppContainer
import com.garnevel.core.model.CashMovement
import com.garnevel.core.model.EMPTY_UUID
import com.garnevel.core.model.LineItem
import com.garnevel.core.model.Payment
import com.garnevel.core.model.PaymentType
import com.garnevel.core.model.Product
import com.garnevel.core.model.Receipt
import com.garnevel.core.model.ReturnedReceipt
import com.garnevel.core.model.SalesTill
import com.garnevel.core.model.Ticket
import com.garnevel.core.model.TillClosureSummary
import com.garnevel.core.posui.till.BlindCount
import com.garnevel.feature.till.TillClosureSummaryFactory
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
    // Ticket ids go into a hash set so that the receipt filter below checks membership in constant
    // time.
    val tillTickets = tickets.filter { it.tillId == till.salesTillId }
    val ticketIds = tillTickets.mapTo(HashSet(), Ticket::ticketId)
    // A receipt belongs to this till if it carries the till's id or is linked to one of the till's
    // tickets.
    val tillReceipts = receipts.filter {
        it.tillId == till.salesTillId || ticketIds.contains(it.ticketId)
    }
    // Payments come from the tickets, and receipt payments are used only when no ticket has any.
    // Line items take the opposite order below, with receipts first and tickets as the fallback.
    val payments = tillTickets.flatMap { it.payments }.ifEmpty {
        tillReceipts.flatMap { it.payments }
    }
    val items = tillReceipts.flatMap { it.items }.ifEmpty {
        tillTickets.flatMap { it.items }
    }
    return TillClosureSnapshot(
        TillClosureSummaryFactory.create(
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

/**
 * Runs the same close and print as closeTillAndBuildSummary but returns only the closed till.
 */
suspend fun closeTillAndPrintSummary(
    snapshot: TillClosureSnapshot,
    endingCash: BigDecimal,
    at: OffsetDateTime,
    closeTill: (SalesTill, BigDecimal, OffsetDateTime, BigDecimal?, BigDecimal?) -> SalesTill,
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
    endingCash: BigDecimal,
    at: OffsetDateTime,
    closeTill: (SalesTill, BigDecimal, OffsetDateTime, BigDecimal?, BigDecimal?) -> SalesTill,
    printSummary: suspend (TillClosureSummary) -> Boolean,
): TillClosureSummary {
    // The gross sales and cash sales passed here come from the snapshot taken before the close.
    val closedTill = closeTill(
        snapshot.till,
        endingCash,
        at,
        snapshot.summary.grossSales,
        snapshot.summary.till.totalCashSales,
    )
    // The printed and returned summary carries the closed till and the closing time, not the
    // values from the snapshot.
    val summary = snapshot.summary.copy(till = closedTill, printedAt = at)
    // The Boolean from printSummary is ignored. Cancellation is rethrown so the coroutine still
    // stops, and any other print error leaves the returned summary unaffected.
    try {
        printSummary(summary)
    } catch (cause: CancellationException) {
        throw cause
    } catch (_: Exception) {
        // Un échec d'impression n'empêche pas la clôture.
    }
    return summary
}

/** Drives the till closure screen: cash entry, blind count, variance confirmation and closing the till. */
class TillClosureViewModel(private val container: AppContainer) {
    private val _state = MutableStateFlow(TillClosureUiState())
    val state: StateFlow<TillClosureUiState> = _state.asStateFlow()

    fun onAppear() {
        // The reset happens before the launch, so an amount or closed flag from an earlier visit
        // is cleared straight away.
        _state.value = TillClosureUiState()
        container.scope.launch {
            val snapshot = withContext(Dispatchers.IO) {
                val at = OffsetDateTime.now()
                // If loading fails, the expected cash comes from an empty summary for the current
                // till.
                runCatching { loadSnapshot(at) }
                    .getOrElse { TillClosureSnapshot(TillClosureSummary(container.currentTill, printedAt = at)) }
            }
            val rule = withContext(Dispatchers.IO) { container.settingStore.cashVarianceRule() }
            // The blind count setting comes from the same variance rule that was just loaded.
            _state.update { it.copy(expectedCash = snapshot.expectedCash, cashVarianceRule = rule, blind = BlindCount(rule.blindCount)) }
        }
    }

    /**
     * Typing is ignored while the blind count is locked or a close is running.
     */
    fun onKey(k: String) = _state.update { if (!it.blind.locked && !it.busy) it.copy(amountText = applyKey(it.amountText, k)) else it }
    fun onDelete() = _state.update { if (!it.blind.locked && !it.busy) it.copy(amountText = it.amountText.dropLast(1)) else it }
    /**
     * Clears the amount, drops any pending variance prompt and resets the blind count.
     */
    fun recount() = _state.update { it.copy(amountText = "", pendingVarianceConfirm = false, blind = it.blind.reset()) }

    /**
     * Each press moves one step. A hidden blind count is revealed first, then a significant
     * variance asks for confirmation, and only after that does the till close. Nothing happens
     * until a parseable amount is entered.
     */
    fun confirm() {
        if (_state.value.busy || !_state.value.endingCashEntered) return
        if (_state.value.blind.hidden) {
            _state.update { it.copy(blind = it.blind.reveal(it.endingCashEntered)) }
        } else if (_state.value.varianceNeedsConfirmation) {
            _state.update { it.copy(pendingVarianceConfirm = true) }
        } else {
            closeNow()
            return
        }
    }

    /**
     * With blind counting enabled, dismissing the prompt forces a full recount. Otherwise it only
     * closes the prompt.
     */
    fun dismissVarianceConfirm() = if (_state.value.blind.enabled) recount() else _state.update { it.copy(pendingVarianceConfirm = false) }
    fun confirmVarianceAndClose() {
        _state.update { it.copy(pendingVarianceConfirm = false) }
        closeNow()
    }

    private fun closeNow() {
        if (_state.value.busy) return
        // The counted amount is captured before launching, so keys pressed later do not change
        // what gets closed.
        val counted = _state.value.countedCash ?: return
        // Setting busy blocks input and further close attempts until this one finishes.
        _state.update { it.copy(busy = true) }
        container.scope.launch {
            val summary = try { withContext(Dispatchers.IO) {
                val closingAt = OffsetDateTime.now()
                // The snapshot is reloaded at closing time rather than reused from onAppear, so
                // sales made since the screen opened are included.
                val snapshot = loadSnapshot(closingAt)
                closeTillAndBuildSummary(
                    snapshot,
                    counted,
                    closingAt,
                    container.tillWriter::closeTill,
                    container::printTillClosureSummary,
                )
            } } catch (cause: CancellationException) {
                // On any failure busy is cleared so the user can retry, and the screen stays open.
                _state.update { it.copy(busy = false) }
                throw cause
            } catch (_: Exception) {
                _state.update { it.copy(busy = false) }
                return@launch
            }
            // These two calls run only after the close succeeded, and they come before the state
            // is marked closed.
            container.triggerDrain()
            container.liteOrders.setTillOpen(false)
            _state.update {
                it.copy(
                    busy = false,
                    closed = true,
                    closedSummary = summary
                )
            }
        }
    }

    /**
     * Any failure propagates to the caller. The screen falls back to an empty summary for the
     * current till stamped with closingAt; the close does not proceed.
     */
    private fun loadSnapshot(closingAt: OffsetDateTime): TillClosureSnapshot = run {
        val currentTill = container.currentTill
        val tickets = container.salesStore.ticketsByTill(currentTill.salesTillId)
        val salesStore = container.salesStore
        // Receipt ids are collected from both item and payment lines, with EMPTY_UUID and
        // duplicate ids skipped. Ids that have no stored receipt are dropped.
        val receipts = tickets
            .flatMap { ticket ->
                ticket.items.map(LineItem::receiptId) +
                    ticket.payments.map(Payment::receiptId)
            }
            .asSequence()
            .filter { it != EMPTY_UUID }
            .distinct()
            .mapNotNull(salesStore::receipt)
            .toList()
        val productStore = container.productStore
        // Products are collected the same way from the tickets' item product ids.
        val products = tickets.asSequence()
            .flatMap { it.items.asSequence() }
            .map { it.productId }
            .filter { it != EMPTY_UUID }
            .distinct()
            .mapNotNull(productStore::getById)
            .toList()
        // The cash movements and returns are loaded for all tills, and
        // calculateTillClosureSnapshot narrows them to the current one.
        calculateTillClosureSnapshot(
            currentTill,
            tickets,
            container.paymentTypeStore.all(),
            container.cashMovementStore.all(),
            container.returnedReceiptStore.all(Long.MAX_VALUE),
            closingAt,
            receipts,
            products,
        )
    }

    /**
     * Builds the amount text one key at a time. A decimal point on empty text gives "0.", and a
     * second point is ignored.
     */
    private fun applyKey(current: String, key: String): String = when (key) {
        "." -> when {
            current.contains(".") -> current
            current.isEmpty() -> "0."
            else -> "$current."
        }
        else -> {
            val dotIndex = current.indexOf('.')
            when {
                // Allows at most two decimals: "12.34" with 5 has the dot at index 2 and length 5,
                // so 5 - 2 = 3 > 2 and the text stays unchanged.
                dotIndex >= 0 && current.length - dotIndex > 2 -> current
                // A lone leading zero is replaced, so "0" followed by 7 gives "7" instead of "07".
                current == "0" -> key
                else -> current + key
            }
        }
    }
}
