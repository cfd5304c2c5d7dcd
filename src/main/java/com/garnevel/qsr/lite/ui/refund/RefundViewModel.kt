/*
 * Loads one receipt, works out how much of each line can still be returned after earlier returns,
 * and lets the user adjust those quantities before submitting a refund. onAppear must run first:
 * it fills receipt, priorReturns and itemsById, and adjust and processRefund return silently
 * without them. State moves through _state from loading, to lines with a capped total, to busy and
 * then completed or an error. Blocking reads and writes run on Dispatchers.IO inside coroutines
 * launched on the container's scope, and their results are published back through state updates.
 */
package com.garnevel.qsr.lite.ui.refund

import com.garnevel.core.model.LineItem
import com.garnevel.core.model.Receipt
import com.garnevel.core.model.ReturnedReceipt
import com.garnevel.core.model.SalesTillStatus
import com.garnevel.feature.refund.RefundCalculator
import com.garnevel.feature.refund.RefundValueCalculator
import com.garnevel.qsr.lite.di.AppContainer
import java.math.BigDecimal
import java.time.OffsetDateTime
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class RefundViewModel(private val container: AppContainer, private val receiptId: UUID) {
    private val _state = MutableStateFlow(RefundUiState())
    val state: StateFlow<RefundUiState> = _state.asStateFlow()

    /** The receipt augmented with its full paid-payment history — the basis of every refund calculation. */
    private var receipt: Receipt? = null
    /**
     * Returns already recorded against this receipt. onAppear sets them, and cappedTotal uses them
     * so that earlier refunds reduce the balance still available.
     */
    private var priorReturns: List<ReturnedReceipt> = emptyList()
    /**
     * Maps each of the receipt's items by line id and is rebuilt on each load. adjust ignores any
     * id that is not present here.
     */
    private val itemsById = HashMap<UUID, LineItem>()

    fun onAppear() {
        _state.update { it.copy(loading = true, error = "") }
        container.scope.launch {
            val loaded = withContext(Dispatchers.IO) { container.salesStore.receipt(receiptId) }
            if (loaded == null) {
                _state.update { it.copy(loading = false, error = "Receipt not found.") }
                return@launch
            }
            receipt = loaded

            // A receipt whose original till is closed cannot be refunded from a different till.
            val originalTillClosed = withContext(Dispatchers.IO) {
                // The receipt is blocked only when its stored till is Closed and is not the
                // current till. A missing till record gives a null status, which does not block.
                container.tillStore.getById(loaded.tillId)?.status == SalesTillStatus.Closed &&
                    loaded.tillId != container.currentTill.salesTillId
            }

            if (originalTillClosed) {
                _state.update { it.copy(loading = false, receiptNo = loaded.no, closedTillBlocked = true) }
                return@launch
            }

            // Cleared before refilling so that a repeated onAppear does not keep items from an
            // earlier load.
            itemsById.clear()
            loaded.items.forEach { itemsById[it.lineItemId] = it }

            val triple = withContext(Dispatchers.IO) {
                val prior = container.returnedReceiptStore.byReceipt(receiptId)
                val rawPayments = container.salesStore.paymentsByReceipt(receiptId) + loaded.payments
                // Stored payments come first in the merged list, so distinctBy keeps the stored
                // copy when the receipt carries a payment with the same paymentId.
                val paidPayments = rawPayments.distinctBy { it.paymentId }

                Triple(RefundCalculator.returnableQuantities(loaded.items, prior), prior, paidPayments)
            }
            val returnable = triple.first
            priorReturns = triple.second

            // Update the local receipt copy with the full paid payment list
            val receiptWithPaidHistory = loaded.copy(payments = triple.third)
            receipt = receiptWithPaidHistory

            // Revoked items get no line, and neither do items with nothing left to return; an id
            // missing from returnable counts as zero. Each shown line starts with its full
            // returnable quantity selected.
            val lines = loaded.items.filterNot { it.isRevoked }.mapNotNull { item ->
                val available = returnable[item.lineItemId] ?: BigDecimal.ZERO
                if (available <= BigDecimal.ZERO) return@mapNotNull null
                RefundLineUi(
                    lineItemId = item.lineItemId,
                    description = item.description ?: "",
                    unitPrice = item.effectiveUnitPrice,
                    returnable = available,
                    returnQty = available,
                    refundValue = RefundValueCalculator.lineRefundValue(receiptWithPaidHistory, item, available),
                )
            }
            _state.update {
                it.copy(
                    loading = false,
                    receiptNo = loaded.no,
                    lines = lines,
                    refundTotal = cappedTotal(receiptWithPaidHistory, lines),
                )
            }
        }
    }

    fun onReason(value: String) = _state.update { it.copy(reason = value) }

    fun increment(lineItemId: UUID) = adjust(lineItemId, BigDecimal.ONE)
    fun decrement(lineItemId: UUID) = adjust(lineItemId, BigDecimal.ONE.negate())

    private fun adjust(lineItemId: UUID, delta: BigDecimal) {
        val r = receipt ?: return
        val item = itemsById[lineItemId] ?: return
        _state.update { current ->
            val updated = current.lines.map { line ->
                if (line.lineItemId != lineItemId) return@map line
                // Clamped to the range 0 to returnable. For example, adding one to 2 of 2 stays 2,
                // and subtracting one from 0 stays 0.
                val newQty = line.returnQty.add(delta).max(BigDecimal.ZERO).min(line.returnable)
                line.copy(
                    returnQty = newQty,
                    refundValue = RefundValueCalculator.lineRefundValue(r, item, newQty),
                )
            }
            // The total is summed again from every line rather than shifted by delta, so the cap
            // is reapplied each time.
            current.copy(lines = updated, refundTotal = cappedTotal(r, updated))
        }
    }

    fun processRefund() {
        val r = receipt ?: return
        val current = _state.value
        if (!current.canProcess) return
        // Only lines with a positive quantity are sent. If none remain, nothing happens and busy
        // is never set.
        val quantities = current.lines.filter { it.returnQty > BigDecimal.ZERO }
            .associate { it.lineItemId to it.returnQty }
        if (quantities.isEmpty()) return

        _state.update { it.copy(busy = true, error = "") }

        // The reason and quantities submitted come from the snapshot taken before launch, not from
        // later edits.
        container.scope.launch {
            val till = container.currentTill
            val result = withContext(Dispatchers.IO) {
                try {
                    // The refund write and the print step are handed to saveRefundAndPrint as
                    // functions. Any exception that is not a cancellation becomes a failure result
                    // instead of escaping the coroutine.
                    Result.success(
                        saveRefundAndPrint(
                            {
                                container.refundWriter.processRefund(
                                    original = r,
                                    returns = quantities,
                                    returnedTill = till,
                                    cashierName = till.cashier ?: "",
                                    cashierId = till.cashierId,
                                    now = OffsetDateTime.now(),
                                    reason = current.reason.ifBlank { null },
                                )
                            },
                            container::printReturnedReceipt,
                        )
                    )
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so the coroutine stops, rather than showing up as a
                    // failed refund.
                    throw e
                } catch (e: Exception) {
                    Result.failure(e)
                }
            }
            // On success, the container's drain is triggered and the screen is marked completed.
            // On failure, busy is cleared and the exception message is shown, or a fallback text
            // when the message is null.
            result.fold(
                onSuccess = {
                    container.triggerDrain()
                    _state.update { it.copy(busy = false, completed = true) }
                },
                onFailure = { t -> _state.update { it.copy(busy = false, error = t.message ?: "Refund failed.") } },
            )
        }
    }

    /**
     * The line values are summed first, and then capToPaidBalance limits that sum using the
     * receipt and priorReturns.
     */
    private fun cappedTotal(original: Receipt, lines: List<RefundLineUi>): BigDecimal =
        RefundValueCalculator.capToPaidBalance(original, priorReturns, lines.sumOf { it.refundValue })
}
