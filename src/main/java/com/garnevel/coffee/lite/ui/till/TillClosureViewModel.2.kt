package com.garnevel.coffee.lite.ui.till

import com.garnevel.coffee.lite.di.AppContainer
import com.garnevel.core.model.EMPTY_UUID
import com.garnevel.core.model.LineItem
import com.garnevel.core.model.Payment
import com.garnevel.core.model.TillClosureSummary
import com.garnevel.core.posui.till.BlindCount
import java.time.OffsetDateTime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** Drives the till closure screen: cash entry, blind count, variance confirmation and closing the till. */
class TillClosureViewModel(private val container: AppContainer) {
    private val _state = MutableStateFlow(TillClosureUiState())
    val state: StateFlow<TillClosureUiState> = _state.asStateFlow()

    fun onAppear() {
        _state.value = TillClosureUiState()
        container.scope.launch {
            val snapshot = withContext(Dispatchers.IO) { loadSnapshot(OffsetDateTime.now()) }
            val rule = withContext(Dispatchers.IO) { container.settingStore.cashVarianceRule() }
            _state.update { it.copy(expectedCash = snapshot.expectedCash, cashVarianceRule = rule, blind = BlindCount(rule.blindCount)) }
        }
    }

    fun onKey(k: String) = _state.update { if (!it.blind.locked && !it.busy) it.copy(amountText = applyKey(it.amountText, k)) else it }
    fun onDelete() = _state.update { if (!it.blind.locked && !it.busy) it.copy(amountText = it.amountText.dropLast(1)) else it }
    fun recount() = _state.update { it.copy(amountText = "", showVarianceConfirm = false, blind = it.blind.reset()) }

    fun confirm() {
        if (_state.value.busy || !_state.value.endingCashEntered) return
        // With a blind count, the first confirm only reveals the expected figure. A later confirm
        // checks variance or closes.
        if (_state.value.blind.hidden) {
            _state.update { it.copy(blind = it.blind.reveal(it.endingCashEntered)) }
        } else if (_state.value.varianceNeedsConfirmation) {
            _state.update { it.copy(showVarianceConfirm = true) }
        } else {
            closeNow()
            return
        }
    }

    /**
     * With a blind count enabled, dismissing the variance prompt forces a full recount instead of
     * returning to the entered amount.
     */
    fun dismissVarianceConfirm() = if (_state.value.blind.enabled) recount() else _state.update { it.copy(showVarianceConfirm = false) }
    fun confirmVarianceAndClose() {
        _state.update { it.copy(showVarianceConfirm = false) }
        closeNow()
    }

    private fun closeNow() {
        // The busy check and the flag set before launching stop a second tap from starting a
        // second close.
        if (_state.value.busy) return
        val counted = _state.value.countedCash ?: return
        _state.update { it.copy(busy = true) }
        container.scope.launch {
            val summary = withContext(Dispatchers.IO) {
                val closingAt = OffsetDateTime.now()
                // The snapshot is reloaded at the closing time rather than reused from onAppear,
                // so the summary covers everything recorded up to the close.
                val snapshot = loadSnapshot(closingAt)
                closeTillAndBuildSummary(
                    snapshot,
                    counted,
                    closingAt,
                    container.tillWriter::closeTill,
                    container::printTillClosureSummary,
                )
            }
            container.triggerDrain()
            container.liteOrders.setTillOpen(false)
            _state.update {
                it.copy(
                    busy = false,
                    closed = true,
                    summary = summary
                )
            }
        }
    }

    /**
     * On any failure, this falls back to an empty summary for the current till stamped with
     * closingAt, so the screen and the close still get a value.
     */
    private fun loadSnapshot(closingAt: OffsetDateTime): TillClosureSnapshot = runCatching {
        val currentTill = container.currentTill
        val tickets = container.salesStore.ticketsByTill(currentTill.salesTillId)
        val salesStore = container.salesStore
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
        val products = tickets.asSequence()
            .flatMap { it.items.asSequence() }
            .map { it.productId }
            .filter { it != EMPTY_UUID }
            .distinct()
            .mapNotNull(productStore::getById)
            .toList()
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
    }.getOrElse { TillClosureSnapshot(TillClosureSummary(container.currentTill, time = closingAt)) }

    private fun applyKey(current: String, key: String): String = when (key) {
        "." -> when {
            current.contains(".") -> current
            // A dot on empty input becomes "0." so the text always starts with a digit.
            current.isEmpty() -> "0."
            else -> "$current."
        }
        else -> {
            val dotIndex = current.indexOf('.')
            when {
                // Caps input at two decimal places. From "12.3" (dot at 2, length 4, gap 2) a
                // digit is appended. From "12.34" (gap 3) further digits are ignored.
                dotIndex >= 0 && current.length - dotIndex > 2 -> current
                // A lone leading zero is replaced rather than extended, so "0" then "5" gives "5",
                // not "05".
                current == "0" -> key
                else -> current + key
            }
        }
    }
}
