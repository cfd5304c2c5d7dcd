package com.garnevel.fullservice.lite.ui.till

import com.garnevel.core.model.EMPTY_UUID
import com.garnevel.core.model.TillClosureSummary
import com.garnevel.core.posui.till.BlindCount
import com.garnevel.fullservice.lite.di.AppContainer
import java.time.OffsetDateTime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TillClosureViewModel(private val container: AppContainer) {
    private val _state = MutableStateFlow(TillClosureUiState())
    val state: StateFlow<TillClosureUiState> = _state.asStateFlow()

    fun onAppear() {
        // Each appearance starts from a fresh state, dropping any earlier entry or closure.
        _state.value = TillClosureUiState()
        container.scope.launch {
            val snapshot = withContext(Dispatchers.IO) { loadSnapshot(OffsetDateTime.now()) }
            val rule = withContext(Dispatchers.IO) { container.settingStore.cashVarianceRule() }
            _state.update { it.copy(expectedCash = snapshot.expectedCash, varianceRule = rule, blind = BlindCount(rule.blindCount)) }
        }
    }

    fun onKey(k: String) = _state.update { if (it.blind.locked || it.busy) it else it.copy(amountText = applyKey(it.amountText, k)) }
    fun onDelete() = _state.update { if (it.blind.locked || it.busy) it else it.copy(amountText = it.amountText.dropLast(1)) }
    fun recount() = _state.update { it.copy(amountText = "", showVarianceConfirm = false, blind = it.blind.reset()) }

    fun confirm() {
        val current = _state.value
        if (current.busy || !current.endingCashEntered) return
        // With a hidden blind count, the first confirm only reveals it; a later confirm closes or
        // asks about the variance.
        if (current.blind.hidden) _state.update { it.copy(blind = it.blind.reveal(it.endingCashEntered)) }
        else if (!_state.value.varianceNeedsConfirmation) closeNow()
        else _state.update { it.copy(showVarianceConfirm = true) }
    }

    /**
     * With blind counting enabled, dismissing the variance forces a full recount.
     */
    fun dismissVarianceConfirm() { if (_state.value.blind.enabled) recount() else _state.update { it.copy(showVarianceConfirm = false) } }
    fun confirmVarianceAndClose() { _state.update { it.copy(showVarianceConfirm = false) }; closeNow() }

    private fun closeNow() {
        val current = _state.value
        // busy is set before the launch, so repeated calls cannot close the till twice; busy stays
        // false if no counted cash is parsed.
        if (current.busy) return
        val counted = current.countedCash ?: return
        _state.update { it.copy(busy = true) }
        container.scope.launch {
            val summary = withContext(Dispatchers.IO) {
                val closedAt = OffsetDateTime.now()
                // The snapshot is reloaded at close time with the same closedAt, so sales since
                // onAppear are counted.
                val snapshot = loadSnapshot(closedAt)
                closeTillAndBuildSummary(
                    snapshot = snapshot,
                    countedCash = counted,
                    closedAt = closedAt,
                    closeTill = container.tillWriter::closeTill,
                    print = container::printTillClosureSummary,
                )
            }
            container.triggerDrain()
            container.liteOrders.tillOpen = false
            _state.update { it.copy(busy = false, closed = true, summary = summary) }
        }
    }

    private fun loadSnapshot(closedAt: OffsetDateTime): TillClosureSnapshot = runCatching {
        val till = container.currentTill
        val tickets = container.salesStore.ticketsByTill(till.salesTillId)
        val receipts = tickets.flatMap { it.items.map { item -> item.receiptId } + it.payments.map { payment -> payment.receiptId } }
            .asSequence().filterNot { it == EMPTY_UUID }.distinct().mapNotNull(container.salesStore::receipt).toList()
        val products = tickets.asSequence().flatMap { it.items.asSequence() }.map { it.productId }.filterNot { it == EMPTY_UUID }.distinct()
            .mapNotNull(container.productStore::getById).toList()
        calculateTillClosureSnapshot(till, tickets, container.paymentTypeStore.all(), container.cashMovementStore.all(), container.returnedReceiptStore.all(Long.MAX_VALUE), closedAt, receipts, products)
    }.getOrElse { TillClosureSnapshot(TillClosureSummary(container.currentTill, closedAt = closedAt)) }

    // Accepts at most two digits after the decimal point.
    private fun applyKey(current: String, key: String): String {
        if (key == ".") {
            if (current.contains(".")) return current
            // A leading dot becomes "0.".
            return if (current.isEmpty()) "0." else "$current."
        }
        val dot = current.indexOf('.')
        // Once two decimals are typed, further digits are ignored: "1.23" has the dot at index 1
        // and length 4, so 4 - 1 = 3 > 2.
        if (dot >= 0 && current.length - dot > 2) return current
        // A lone "0" is replaced rather than extended, so "0" then "5" gives "5", not "05"; "0."
        // is kept and extended.
        return if (current == "0") key else "$current$key"
    }
}
