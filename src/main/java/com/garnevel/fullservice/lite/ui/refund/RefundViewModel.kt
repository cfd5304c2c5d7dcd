/*
 * Drives the refund screen for one receipt and exposes a RefundUiState flow for the UI to observe.
 * onAppear loads the receipt and stops if the receipt's till is closed and is not the current
 * till. Otherwise it merges the stored and inline payments and builds one line for each item that
 * still has quantity left to return. increment and decrement clamp a line's quantity and recompute
 * its value and the capped total, and processRefund writes and prints the refund on the IO
 * dispatcher. The receipt, prior returns and item map are filled only by onAppear, so adjust and
 * processRefund do nothing until a receipt has loaded.
 */
package com.garnevel.fullservice.lite.ui.refund

import com.garnevel.core.model.LineItem
import com.garnevel.core.model.Payment
import com.garnevel.core.model.Receipt
import com.garnevel.core.model.ReturnedReceipt
import com.garnevel.core.model.SalesTillStatus
import com.garnevel.feature.refund.RefundCalculator
import com.garnevel.feature.refund.RefundValueCalculator
import com.garnevel.fullservice.lite.di.AppContainer
import java.math.BigDecimal
import java.time.OffsetDateTime
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class RefundViewModel(
    private val container: AppContainer,
    private val receiptId: UUID,
) {
    /**
     * Every change goes through update, so writes from the coroutines and the UI calls each build
     * on the latest value.
     */
    private val _state = MutableStateFlow(RefundUiState())
    val state: StateFlow<RefundUiState> = _state.asStateFlow()

    /**
     * Null until onAppear loads a receipt; it is set first to the loaded receipt and then to the
     * copy that carries the merged payments.
     */
    private var receipt: Receipt? = null
    private var priorReturns: List<ReturnedReceipt> = emptyList()
    /**
     * Lets adjust find the receipt's item from a line id so it can recompute that line's value.
     */
    private val itemsById = HashMap<UUID, LineItem>()

    fun onAppear() {
        // Clears any earlier error; loading stays true until one of the exits below sets it false.
        _state.update { it.copy(loading = true, error = "") }
        container.scope.launch {
            val r = withContext(Dispatchers.IO) { container.salesStore.receipt(receiptId) }
            if (r == null) {
                _state.update { it.copy(loading = false, error = "Receipt not found.") }
                return@launch
            }
            receipt = r

            // Guard: the original receipt's sales till is closed and is not the current session's till.
            val originalTillClosed = withContext(Dispatchers.IO) {
                val originalTill = container.tillStore.getById(r.tillId)
                // Refunds are blocked only when the till is found, is Closed and differs from the
                // current till; if getById returns null, the comparison with Closed is false and
                // loading continues.
                originalTill?.status == SalesTillStatus.Closed && r.tillId != container.currentTill.salesTillId
            }
            if (originalTillClosed) {
                _state.update { it.copy(loading = false, receiptNo = r.no, closedTillBlocked = true) }
                return@launch
            }

            // Cleared first so a repeated onAppear starts from an empty map.
            itemsById.clear()
            for (li in r.items) itemsById[li.lineItemId] = li

            val (returnable, prior, paymentsWithMethod) = withContext(Dispatchers.IO) {
                val prior = container.returnedReceiptStore.byReceipt(receiptId)
                // Merge the stored payments with the receipt's inline payments, deduplicated by paymentId
                // (first occurrence wins).
                val fromOutbox = container.salesStore.paymentsByReceipt(receiptId)
                val byId = LinkedHashMap<UUID, Payment>()
                // Outbox payments are iterated first and getOrPut keeps the first entry per id, so
                // they win over an inline payment with the same id; LinkedHashMap keeps that
                // insertion order.
                for (p in fromOutbox + r.payments) byId.getOrPut(p.paymentId) { p }
                val returnable = RefundCalculator.returnableQuantities(r.items, prior)
                Triple(returnable, prior, byId.values.toList())
            }
            // Refund values and capping run against the receipt carrying the merged payments.
            val reconstructed = r.copy(payments = paymentsWithMethod)
            receipt = reconstructed
            priorReturns = prior

            val lines = r.items
                .filter { !it.isRevoked }
                .mapNotNull { li ->
                    val maxQty = returnable[li.lineItemId] ?: BigDecimal.ZERO
                    // Items missing from the returnable map count as zero, and any line with
                    // nothing left to return is dropped.
                    if (maxQty <= BigDecimal.ZERO) return@mapNotNull null
                    RefundLineUi(
                        lineItemId = li.lineItemId,
                        description = li.description ?: "",
                        unitPrice = li.effectiveUnitPrice,
                        returnable = maxQty,
                        returnQty = maxQty, // default: return everything still uncovered
                        refundValue = RefundValueCalculator.lineRefundValue(reconstructed, li, maxQty),
                    )
                }
            _state.update {
                it.copy(loading = false, receiptNo = r.no, lines = lines,
                    refundTotal = cappedTotal(reconstructed, lines))
            }
        }
    }

    fun onReason(value: String) = _state.update { it.copy(reason = value) }

    fun increment(lineItemId: UUID) = adjust(lineItemId, BigDecimal.ONE)
    fun decrement(lineItemId: UUID) = adjust(lineItemId, BigDecimal.ONE.negate())

    /**
     * Clamps the new quantity to the range from zero to returnable: with returnable 2 and
     * returnQty 2, increment gives 3 and min brings it back to 2; decrement from 0 gives -1 and
     * max raises it to 0.
     */
    private fun adjust(lineItemId: UUID, delta: BigDecimal) {
        val r = receipt ?: return
        // Ids that are not on the loaded receipt are ignored.
        val li = itemsById[lineItemId] ?: return
        _state.update { s ->
            val newLines = s.lines.map { line ->
                if (line.lineItemId != lineItemId) line else {
                    val newQty = (line.returnQty + delta).max(BigDecimal.ZERO).min(line.returnable)
                    line.copy(returnQty = newQty, refundValue = RefundValueCalculator.lineRefundValue(r, li, newQty))
                }
            }
            // The total is recomputed from every line, so the cap always applies to the whole
            // current selection.
            s.copy(lines = newLines, refundTotal = cappedTotal(r, newLines))
        }
    }

    fun processRefund() {
        val r = receipt ?: return
        val s = _state.value
        if (!s.canProcess) return
        // Only lines with a positive quantity become entries; if every line is at zero, the map is
        // empty and no refund starts.
        val returns = s
            .lines
            .filter { it.returnQty > BigDecimal.ZERO }
            .associate { it.lineItemId to it.returnQty }
        if (returns.isEmpty()) return

        _state.update { it.copy(busy = true, error = "") }
        container.scope.launch {
            // The till is read once, so returnedTill and the cashier fields come from the same
            // value.
            val till = container.currentTill
            val result: Result<ReturnedReceipt> = withContext(Dispatchers.IO) {
                try {
                    Result.success(
                        saveRefundAndPrint(
                            {
                                // A blank reason is passed as null; the original is the receipt
                                // that carries the merged payments.
                                container.refundWriter.processRefund(
                                    original = r,
                                    returns = returns,
                                    returnedTill = till,
                                    cashierName = till.cashier ?: "",
                                    cashierId = till.cashierId,
                                    now = OffsetDateTime.now(),
                                    reason = s.reason.takeIf { it.isNotBlank() },
                                )
                            },
                            container::printReturnedReceipt,
                        )
                    )
                } catch (e: CancellationException) {
                    // Rethrown so that cancellation is not turned into a failure result; this
                    // catch must come before the Exception catch because CancellationException is
                    // itself an Exception.
                    throw e
                } catch (e: Exception) {
                    Result.failure(e)
                }
            }
            // Success triggers a drain and marks the screen completed; on failure the exception
            // message is shown, or a fixed text if the message is null.
            result.fold(
                onSuccess = {
                    container.triggerDrain()
                    _state.update { it.copy(busy = false, completed = true) }
                },
                onFailure = { ex -> _state.update { it.copy(busy = false, error = ex.message ?: "Refund failed.") } },
            )
        }
    }

    /**
     * Sums the line values and caps the sum by the paid balance given priorReturns; for example,
     * lines of 30 and 20 give 50 before the cap is applied.
     */
    private fun cappedTotal(original: Receipt, lines: List<RefundLineUi>): BigDecimal {
        val sum = lines.fold(BigDecimal.ZERO) { acc, l -> acc + l.refundValue }
        return RefundValueCalculator.capToPaidBalance(original, priorReturns, sum)
    }
}
