package com.garnevel.retail.lite.ui.till

import com.garnevel.core.model.EMPTY_UUID
import com.garnevel.core.model.TillClosureSummary
import com.garnevel.core.posui.till.BlindCount
import com.garnevel.retail.lite.di.AppContainer
import java.time.OffsetDateTime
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
            _state.update { it.copy(expectedCash = snapshot.expectedCash, varianceRule = rule, blind = BlindCount(rule.blindCount)) }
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
        _state.update { it.copy(amountText = "", varianceNeedsConfirmation = false, blind = it.blind.reset()) }
    }

    fun confirm() {
        // Ignored while a save runs or before ending cash is entered.
        if (_state.value.busy || !_state.value.endingCashEntered) return
        if (_state.value.blind.hidden) {
            // The first confirm on a hidden blind count only reveals it; a later confirm proceeds.
            _state.update { it.copy(blind = it.blind.reveal(it.endingCashEntered)) }
            return
        }
        if (!_state.value.varianceNeedsConfirmation) closeNow() else _state.update { it.copy(varianceNeedsConfirmation = true) }
    }

    /** Discards a blind reveal: back to a fresh blind count. */
    fun dismissVarianceConfirm() {
        // With blind counting the count restarts; otherwise only the flag is cleared.
        if (_state.value.blind.enabled) recount()
        else {
            _state.update { it.copy(varianceNeedsConfirmation = false) }
        }
    }

    fun confirmVarianceAndClose() {
        _state.update { it.copy(varianceNeedsConfirmation = false) }
        closeNow()
    }

    private fun closeNow() {
        if (_state.value.busy) return
        // Nothing is closed until a counted amount exists.
        val counted = _state.value.countedCash ?: return
        // Set before launching so repeated confirms return early while the close runs.
        _state.update { it.copy(busy = true) }
        container.scope.launch {
            val summary =
                withContext(Dispatchers.IO) {
                    // One timestamp serves both the snapshot and the close, so the summary and the
                    // closing record share the same time.
                    val closedAt = OffsetDateTime.now()
                    val snapshot = loadSnapshot(closedAt)
                    closeTillAndBuildSummary(
                        snapshot = snapshot,
                        countedCash = counted,
                        closedAt = closedAt,
                        closeTill = container.tillWriter::closeTill,
                        printTillClosure = container::printTillClosureSummary
                    )
                }
            container.triggerDrain()
            container.appOrders.onTillClosed()
            _state.update { it.copy(busy = false, closed = true, summary = summary) }
        }
    }

    private fun loadSnapshot(closedAt: OffsetDateTime): TillClosureSnapshot =
        runCatching {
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
                salesTill = till,
                tickets = tickets,
                paymentTypes = container.paymentTypeStore.all(),
                movements = container.cashMovementStore.all(),
                returnedReceipts = container.returnedReceiptStore.all(Long.MAX_VALUE),
                closedAt = closedAt,
                fullInvoiceReceipts = salesReceipts,
                products = products
            )
        }.getOrElse { TillClosureSnapshot(summary = TillClosureSummary(salesTill = container.currentTill, closedAt = closedAt)) }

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
