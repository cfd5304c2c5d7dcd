/*
 * Loads a receipt for refund, lets the cashier set how much of each line to return, then saves and
 * prints the refund. onAppear fills itemsById, priorReturns and a copy of the receipt with merged
 * payments, and then publishes the lines and a capped total through the state flow. adjust and
 * processRefund read those fields and both return at once until onAppear has set receipt. The busy
 * and completed flags keep canProcess false while a refund is running or after it is done.
 */
package com.garnevel.mixedrice.lite.ui.refund

import com.garnevel.core.model.ReturnedReceipt
import java.util.concurrent.CancellationException
import com.garnevel.core.model.LineItem
import com.garnevel.core.model.Receipt
import com.garnevel.core.model.SalesTillStatus
import com.garnevel.feature.refund.RefundCalculator
import com.garnevel.feature.refund.RefundValueCalculator
import com.garnevel.mixedrice.lite.di.AppContainer
import java.math.BigDecimal
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Runs saveRefund before printRefund, so an exception from saving reaches the caller, while a
 * print exception or a false print result still returns the saved refund.
 */
suspend fun saveRefundAndPrint(
    saveRefund: () -> ReturnedReceipt,
    printRefund: suspend (ReturnedReceipt) -> Boolean,
): ReturnedReceipt {
    val refund = saveRefund()
    try {
        printRefund(refund)
    } catch (error: CancellationException) {
        throw error
    } catch (e: Exception) {
        // Printing errors are ignored; the saved refund is returned regardless.
    }
    return refund
}

class RefundViewModel(
    private val container: AppContainer,
    private val receiptId: UUID,
) {
    private val _state = MutableStateFlow(RefundUiState())
    val state: StateFlow<RefundUiState> = _state.asStateFlow()

    /**
     * Set twice in onAppear: first to the fetched receipt, then to a copy that carries the merged
     * payments.
     */
    private var receipt: Receipt? = null
    /**
     * Prior refunds of this receipt, which cappedTotal passes to capToPaidBalance; the list is
     * empty until onAppear loads them.
     */
    private var priorReturns: List<ReturnedReceipt> = emptyList()
    /**
     * Lets adjust find the LineItem behind a line id so it can recompute that line's value.
     */
    private val itemsById = HashMap<UUID, LineItem>()

    fun onAppear() {
        _state.update { it.copy(loading = true, error = "") }
        container.scope.launch {
            val r = withContext(Dispatchers.IO) { container.salesStore.receipt(receiptId) }
            if (r == null) {
                _state.update { it.copy(loading = false, error = "Receipt not found.") }
                return@launch
            }
            receipt = r
            // True only if the till record is found, its status is Closed and it is not the
            // current till, so a missing record does not block the refund.
            val originalClosed = withContext(Dispatchers.IO) {
                container.tillStore.getById(r.tillId)?.status == SalesTillStatus.Closed &&
                    r.tillId != container.currentTill.salesTillId
            }
            // A blocked receipt publishes only its number. Its lines stay empty, and
            // closedTillBlocked keeps canProcess false even though receipt is already set.
            if (originalClosed) {
                _state.update {
                    it.copy(
                        loading = false,
                        receiptNo = r.no,
                        closedTillBlocked = true,
                    )
                }
                return@launch
            }
            // Cleared first so a repeated onAppear keeps no items from an earlier load.
            itemsById.clear()
            for (item in r.items) itemsById[item.lineItemId] = item
            val (returnableMap, returns, payments) = withContext(Dispatchers.IO) {
                val priors = container.returnedReceiptStore.byReceipt(receiptId)
                // Stored payments plus the receipt's own, de-duplicated by payment id.
                val original =
                    (container.salesStore.paymentsByReceipt(receiptId) + r.payments)
                        .distinctBy { it.paymentId }
                Triple(RefundCalculator.returnableQuantities(r.items, priors), priors, original)
            }
            val receiptWithPayments = r.copy(payments = payments)
            receipt = receiptWithPayments
            // Must be set before cappedTotal runs below, because cappedTotal reads this field.
            priorReturns = returns
            // Revoked items get no row, and neither do items whose returnable quantity is zero,
            // negative or missing from the map. Each remaining row starts with its full returnable
            // quantity selected.
            val lines = r.items.filter { !it.isRevoked }.mapNotNull { item ->
                val returnable = returnableMap[item.lineItemId] ?: BigDecimal.ZERO
                if (returnable <= BigDecimal.ZERO) return@mapNotNull null
                RefundLineUi(
                    lineItemId = item.lineItemId,
                    description = item.description.orEmpty(),
                    unitPrice = item.effectiveUnitPrice,
                    returnable = returnable,
                    returnQty = returnable,
                    refundValue = RefundValueCalculator.lineRefundValue(receiptWithPayments, item, returnable),
                )
            }
            _state.update {
                it.copy(
                    loading = false,
                    receiptNo = r.no,
                    lines = lines,
                    refundTotal = cappedTotal(receiptWithPayments, lines),
                )
            }
        }
    }

    fun onReason(value: String) = _state.update { it.copy(reason = value) }

    fun increment(lineItemId: UUID) = adjust(lineItemId, BigDecimal.ONE)
    fun decrement(lineItemId: UUID) = adjust(lineItemId, BigDecimal.ONE.negate())

    /**
     * Does nothing if the receipt is not loaded yet or the id is unknown.
     */
    private fun adjust(lineItemId: UUID, delta: BigDecimal) {
        val r = receipt ?: return
        val item = itemsById[lineItemId] ?: return
        _state.update { s ->
            val lines = s.lines.map { line ->
                if (line.lineItemId != lineItemId) return@map line
                // Clamps the quantity to the range 0 to returnable. For example, with returnable
                // 3, incrementing from 3 stays at 3, and decrementing from 0 stays at 0.
                val newQty = (line.returnQty + delta)
                    .max(BigDecimal.ZERO)
                    .min(line.returnable)
                line.copy(
                    returnQty = newQty,
                    refundValue = RefundValueCalculator.lineRefundValue(r, item, newQty),
                )
            }
            // Re-sums and re-caps the total over all lines, not only the line that changed.
            s.copy(lines = lines, refundTotal = cappedTotal(r, lines))
        }
    }

    fun processRefund() {
        val r = receipt ?: return
        val s = _state.value
        // A second tap while a refund is running, or after it has finished, returns here because
        // busy or completed fails canProcess.
        if (!s.canProcess) return
        // Sends only lines with a positive quantity, keyed by line id, so quantities of 2 and 0
        // send one entry.
        val items = s.lines.filter { it.returnQty > BigDecimal.ZERO }
            .associate { it.lineItemId to it.returnQty }
        if (items.isEmpty()) return
        _state.update { it.copy(busy = true, error = "") }
        container.scope.launch {
            // Snapshot the till context before leaving the dispatcher.
            val till = container.currentTill
            // Uses the reason from the snapshot taken at the call and sends a blank reason as
            // null.
            val reason = s.reason.takeUnless { it.isBlank() }
            // Write the refund and print it; syncing is left to the drain.
            val result = withContext(Dispatchers.IO) {
                try {
                    Result.success(
                        saveRefundAndPrint(
                            saveRefund = {
                                container.refundWriter.processRefund(
                                    original = r,
                                    returns = items,
                                    returnedTill = till,
                                    cashierName = till.cashier.orEmpty(),
                                    cashierId = till.cashierId,
                                    now = java.time.OffsetDateTime.now(),
                                    reason = reason,
                                )
                            },
                            printRefund = container::printReturnedReceipt,
                        )
                    )
                } catch (e: CancellationException) {
                    // Rethrown so that cancelling the scope is not shown to the cashier as a
                    // refund failure.
                    throw e
                } catch (e: Exception) {
                    Result.failure(e)
                }
            }
            // On success this triggers the drain and marks the refund completed. On failure it
            // clears busy and shows the error message, or "Refund failed." when there is none,
            // which re-enables canProcess so the cashier can retry.
            result.onSuccess {
                container.triggerDrain()
                _state.update { it.copy(busy = false, completed = true) }
            }.onFailure { e ->
                _state.update {
                    it.copy(
                        busy = false,
                        error = e.message ?: "Refund failed.",
                    )
                }
            }
        }
    }

    /**
     * Sums the line refund values (for example, 4.00 and 2.50 give 6.50) and passes that raw sum,
     * together with priorReturns, through capToPaidBalance.
     */
    private fun cappedTotal(original: Receipt, lines: List<RefundLineUi>): BigDecimal {
        val raw = lines.fold(BigDecimal.ZERO) { acc, l -> acc + l.refundValue }
        return RefundValueCalculator.capToPaidBalance(original, priorReturns, raw)
    }
}
