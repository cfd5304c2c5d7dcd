/*
 * Loads a receipt for refund, lets the user pick quantities per line, and then saves the refund
 * and prints it. onAppear fills the private receipt, priorReturns and itemsById fields and
 * publishes rows that default to the full returnable quantity. increment, decrement and
 * processRefund read those fields and return without effect until the receipt has loaded. Each
 * quantity change recomputes that line's value and the total, which is capped to the paid balance.
 * Store, save and print calls run on Dispatchers.IO inside coroutines launched on container.scope,
 * and every outcome reaches the screen only through _state.
 */
package com.garnevel.service.lite.ui.refund

import com.garnevel.core.model.ReturnedReceipt
import java.util.concurrent.CancellationException
import com.garnevel.core.model.LineItem
import com.garnevel.core.model.Receipt
import com.garnevel.core.model.SalesTillStatus
import com.garnevel.feature.refund.RefundCalculator
import com.garnevel.feature.refund.RefundValueCalculator
import com.garnevel.service.lite.R
import com.garnevel.service.lite.di.AppContainer
import java.math.BigDecimal
import java.time.OffsetDateTime
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Persist the refund **first**; printing is best-effort.
 */
suspend fun saveRefundAndPrint(
    saveRefund: () -> ReturnedReceipt,
    printRefund: suspend (ReturnedReceipt) -> Boolean,
): ReturnedReceipt {
    // The save runs before any printing, and its exceptions propagate, so a failed save never
    // prints anything.
    val saved = saveRefund()
    try {
        // The Boolean that printRefund returns is ignored, so a false result still returns the
        // saved refund.
        printRefund(saved)
    } catch (e: CancellationException) {
        // Rethrown so that cancelling the coroutine is not swallowed by the generic catch below.
        throw e
    } catch (e: Exception) {
        // Refund already committed; do not surface a printer/driver error as payment failure.
    }
    return saved
}

class RefundViewModel(
    private val container: AppContainer,
    private val receiptId: UUID,
) {
    private val _state = MutableStateFlow(RefundUiState())
    val state: StateFlow<RefundUiState> = _state.asStateFlow()

    /**
     * Null until onAppear finds the receipt. After the full load it holds the copy that carries
     * the combined payments.
     */
    private var receipt: Receipt? = null
    /**
     * Earlier refunds against this receipt, passed to capToPaidBalance for every total.
     */
    private var priorReturns: List<ReturnedReceipt> = emptyList()
    /**
     * Every item on the receipt, revoked ones included, keyed by line id. adjust looks up the item
     * here to recompute a line's value.
     */
    private val itemsById = HashMap<UUID, LineItem>()

    fun onAppear() {
        // Clears any earlier error. loading stays true until one of the three outcomes below
        // resets it.
        _state.update { it.copy(loading = true, error = "") }
        container.scope.launch {
            // Load the receipt, its returnable quantities and its payments; an unknown id is an
            // inline error. The stored payments are combined with the receipt's own payments,
            // deduplicated by payment id.
            val loaded = withContext(Dispatchers.IO) { container.salesStore.receipt(receiptId) }
            if (loaded == null) {
                _state.update {
                    it.copy(loading = false, error = container.text(R.string.svc_refund_receipt_not_found))
                }
                return@launch
            }
            receipt = loaded
            // A refund against a closed till that is not the current one is blocked.
            val blocked = withContext(Dispatchers.IO) {
                val originTill = container.tillStore.getById(loaded.tillId)
                // Blocked only when the origin till is found, is Closed and is not the current
                // till. An origin till that is not found leaves the refund unblocked.
                originTill?.status == SalesTillStatus.Closed &&
                    loaded.tillId != container.currentTill.salesTillId
            }
            if (blocked) {
                // Returns before any rows are built, so lines stay empty and canProcess stays
                // false.
                _state.update { it.copy(loading = false, receiptNo = loaded.no, closedTillBlocked = true) }
                return@launch
            }
            // Cleared first so that calling onAppear again keeps no items from an earlier load.
            itemsById.clear()
            loaded.items.forEach { itemsById[it.lineItemId] = it }
            val (returnable, returns, payments) = withContext(Dispatchers.IO) {
                val returns = container.returnedReceiptStore.byReceipt(receiptId)
                val payments = (
                    container.salesStore.paymentsByReceipt(receiptId) + loaded.payments
                    ).distinctBy { it.paymentId }
                Triple(RefundCalculator.returnableQuantities(loaded.items, returns), returns, payments)
            }
            // Carry the combined payments onto the cached receipt used for the capped total.
            val paymentsLoaded = loaded.copy(payments = payments)
            receipt = paymentsLoaded
            priorReturns = returns
            // Revoked items get no row, and neither do lines whose returnable quantity is missing
            // or not above zero. For example, returnable 2 gives a row with returnQty 2 and the
            // value of those 2 units.
            val rows = paymentsLoaded.items.filter { !it.isRevoked }.mapNotNull { li ->
                val returnQty = returnable[li.lineItemId] ?: BigDecimal.ZERO
                // Only lines with something returnable.
                if (returnQty <= BigDecimal.ZERO) return@mapNotNull null
                RefundLineUi(
                    lineItemId = li.lineItemId,
                    description = li.description.orEmpty(),
                    unitPrice = li.effectiveUnitPrice,
                    returnable = returnQty,
                    returnQty = returnQty, // default FULL refund.
                    refundValue = RefundValueCalculator.lineRefundValue(paymentsLoaded, li, returnQty),
                )
            }
            _state.update {
                it.copy(
                    loading = false,
                    receiptNo = loaded.no,
                    lines = rows,
                    // Gross refund value capped to the paid balance.
                    refundTotal = cappedTotal(paymentsLoaded, rows),
                )
            }
        }
    }

    fun onReason(value: String) {
        _state.update { it.copy(reason = value) }
    }

    fun increment(lineItemId: UUID) = adjust(lineItemId, BigDecimal.ONE)
    fun decrement(lineItemId: UUID) = adjust(lineItemId, BigDecimal.ONE.negate())

    /** Qty clamped to 0..returnable per line; value re-derived via [RefundValueCalculator]. */
    private fun adjust(lineItemId: UUID, delta: BigDecimal) {
        // Both lookups fail before onAppear loads, so a tap at that point is ignored.
        val rcpt = receipt ?: return
        val item = itemsById[lineItemId] ?: return
        _state.update { st ->
            val rows = st.lines.map { r ->
                if (r.lineItemId != lineItemId) return@map r
                // Clamps to zero and returnable. With returnable 3, adding one to 3 gives 4 and is
                // clamped back to 3. Subtracting one from 0 gives -1 and is raised to 0.
                val newQty = (r.returnQty + delta).max(BigDecimal.ZERO).min(r.returnable)
                r.copy(
                    returnQty = newQty,
                    refundValue = RefundValueCalculator.lineRefundValue(rcpt, item, newQty),
                )
            }
            // The total is rebuilt from all rows after each change, using the receipt that carries
            // the combined payments.
            st.copy(lines = rows, refundTotal = cappedTotal(rcpt, rows))
        }
    }

    /** Refunds the selected lines that have a return quantity above zero. */
    fun processRefund() {
        val rcpt = receipt ?: return
        val st = _state.value
        // canProcess stops a second refund while one is busy or done, and stops any refund against
        // a blocked till.
        if (!st.canProcess) return
        val returns: Map<UUID, BigDecimal> = st.lines
            .filter { it.returnQty > BigDecimal.ZERO }
            .associate { it.lineItemId to it.returnQty }
        if (returns.isEmpty()) return
        // Setting busy before launching makes canProcess false until the coroutine reports its
        // outcome.
        _state.update { it.copy(busy = true, error = "") }
        container.scope.launch {
            // Save and print the refund off the main thread; cancellation is rethrown.
            val till = container.currentTill
            val result = withContext(Dispatchers.IO) {
                try {
                    // A blank reason is sent as null.
                    Result.success(
                        saveRefundAndPrint(
                            saveRefund = {
                                container.refundWriter.processRefund(
                                    original = rcpt,
                                    returns = returns,
                                    returnedTill = till,
                                    cashierName = till.cashier ?: "",
                                    cashierId = till.cashierId,
                                    now = OffsetDateTime.now(),
                                    reason = st.reason.takeIf { it.isNotBlank() },
                                )
                            },
                            printRefund = { saved -> container.printReturnedReceipt(saved) },
                        )
                    )
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // Only save failures arrive here, because saveRefundAndPrint absorbs print
                    // exceptions.
                    Result.failure(e)
                }
            }
            if (result.isSuccess) {
                // The drain is triggered only after a saved refund. completed keeps canProcess
                // false from then on.
                container.triggerDrain()
                _state.update { it.copy(busy = false, completed = true) }
            } else {
                // Inline error on a failed refund.
                _state.update {
                    // busy is cleared and completed stays false, so canProcess is true again and
                    // the user can retry.
                    it.copy(busy = false, error = container.text(R.string.svc_refund_failed))
                }
            }
        }
    }

    /**
     * The refund shown on screen: the sum of the line refund values, capped to the paid balance
     * via [RefundValueCalculator.capToPaidBalance].
     */
    private fun cappedTotal(original: Receipt, lines: List<RefundLineUi>): BigDecimal =
        RefundValueCalculator.capToPaidBalance(
            receipt = original,
            priorReturns = priorReturns,
            candidate = lines.fold(BigDecimal.ZERO) { acc, line -> acc + line.refundValue },
        )

}
