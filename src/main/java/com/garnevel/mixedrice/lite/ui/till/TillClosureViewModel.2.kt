package com.garnevel.mixedrice.lite.ui.till

import com.garnevel.core.model.EMPTY_UUID
import com.garnevel.core.model.TillClosureSummary
import com.garnevel.core.posui.till.BlindCount
import com.garnevel.mixedrice.lite.di.AppContainer
import java.time.OffsetDateTime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class TillClosureViewModel(private val container: AppContainer) {
    private val _state = MutableStateFlow(TillClosureUiState())
    val state: StateFlow<TillClosureUiState> = _state.asStateFlow()

    fun onAppear() {
        // Resetting here clears a previous count, summary and closed flag.
        _state.value = TillClosureUiState()
        // Both the snapshot and the cash-variance rule are read on the IO dispatcher,
        // keeping database access off the main thread.
        container.scope.launch {
            val snapshot = withContext(Dispatchers.IO) {
                loadSnapshot(OffsetDateTime.now())
            }
            val rule = withContext(Dispatchers.IO) { container.settingStore.cashVarianceRule() }
            _state.update {
                it.copy(expectedCash = snapshot.expectedCash, varianceRule = rule, blind = BlindCount(rule.blindCount))
            }
        }
    }

    fun onKey(k: String) {
        // Keys are ignored while the blind count is locked or a close is running.
        _state.update { if (it.blind.locked || it.busy) it else it.copy(amountText = applyKey(it.amountText, k)) }
    }

    fun onDelete() {
        _state.update { if (it.blind.locked || it.busy) it else it.copy(amountText = it.amountText.dropLast(1)) }
    }

    /** Drops the count so the ending cash can be typed again. */
    fun recount() {
        _state.update { it.copy(amountText = "", varianceNeedsConfirmation = false, blind = it.blind.reset()) }
    }

    /** Reveals a hidden blind count; otherwise closes the till or first asks to confirm the variance.
     *  Does nothing while busy or before an ending cash is entered. */
    fun confirm() {
        if (_state.value.busy || !_state.value.endingCashEntered) return
        if (_state.value.blind.hidden) {
            _state.update { it.copy(blind = it.blind.reveal(it.endingCashEntered)) }
        } else if (!_state.value.varianceNeedsConfirmation) {
            closeNow()
        } else {
            _state.update { it.copy(varianceNeedsConfirmation = true) }
        }
    }

    /** In blind mode a dismissed variance forces a recount. */
    fun dismissVarianceConfirm() {
        if (_state.value.blind.enabled) recount()
        else _state.update { it.copy(varianceNeedsConfirmation = false) }
    }

    fun confirmVarianceAndClose() {
        _state.update { it.copy(varianceNeedsConfirmation = false) }
        closeNow()
    }

    private fun closeNow() {
        if (_state.value.busy) return
        // A missing count returns before busy is set, so nothing stays locked. Busy is set before
        // launching so a second tap cannot start another close.
        val counted = _state.value.countedCash ?: return
        _state.update { it.copy(busy = true) }
        container.scope.launch {
            val summary = withContext(Dispatchers.IO) {
                val now = OffsetDateTime.now()
                // The snapshot is reloaded with the same timestamp used for the close, so the
                // summary reflects the till at closing time rather than when the screen opened.
                val snapshot = loadSnapshot(now)
                closeTillAndBuildSummary(
                    snapshot = snapshot,
                    countedCash = counted,
                    nowOdt = now,
                    closeTill = container.tillWriter::closeTill,
                    printClosureSummary = container::printTillClosureSummary,
                )
            }
            // These run only after the close and summary work on IO has returned.
            container.triggerDrain()
            container.liteOrders.setTillOpen(false)
            _state.update { it.copy(busy = false, closed = true, summary = summary) }
        }
    }

    private fun loadSnapshot(nowOdt: OffsetDateTime): TillClosureSnapshot = runCatching {
        val till = container.currentTill
        val tickets = container.salesStore.ticketsByTill(till.salesTillId)
        val receiptIds = tickets.flatMap { ticket ->
            ticket.items.map { it.receiptId } + ticket.payments.map { it.receiptId }
        }
        calculateTillClosureSnapshot(
            till = till,
            tickets = tickets,
            paymentTypes = container.paymentTypeStore.all(),
            cashMovements = container.cashMovementStore.all(),
            returnedReceipts = container.returnedReceiptStore.all(Long.MAX_VALUE),
            nowOdt = nowOdt,
            tillReceipts = receiptIds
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
    }.getOrElse {
        // Any failure while loading falls back to a summary holding only the till and time.
        TillClosureSnapshot(
            summary = TillClosureSummary(
                till = container.currentTill,
                time = nowOdt,
            ),
        )
    }

    /**
     * Decimal keypad: at most one decimal point and at most two digits after it;
     * a lone "0" is replaced by the next digit.
     */
    private fun applyKey(current: String, key: String): String {
        if (key == ".") {
            if (current.contains(".")) return current
            // A leading "." becomes "0.".
            return if (current.isEmpty()) "0." else "$current."
        }
        val dot = current.indexOf('.')
        // Digits stop at two decimals: "12.34" has dot 2 and length 5, 5 - 2 = 3 > 2, so the key
        // is ignored; "12.3" gives 2 and accepts one more.
        if (dot >= 0 && current.length - dot > 2) return current // max 2 decimals
        // "0" followed by "5" becomes "5", but "0." followed by "5" becomes "0.5".
        return if (current == "0") key else current + key
    }
}
