/*
 * Drives the refund screen. onAppear loads the receipt off the main thread and stops early if the
 * receipt is missing or belongs to a closed till other than the current one. Otherwise it builds
 * one line for each non-revoked item that still has a returnable quantity, preset to return all of
 * it. increment and decrement keep a line's quantity between zero and its returnable amount, then
 * recompute the line value and the capped total. processRefund needs the receipt stored by
 * onAppear; it saves and prints on the IO dispatcher and writes the outcome back into the state
 * flow.
 */
package com.garnevel.coffee.lite.ui.refund

import com.garnevel.coffee.lite.di.AppContainer
import com.garnevel.core.model.LineItem
import com.garnevel.core.model.Receipt
import com.garnevel.core.model.ReturnedReceipt
import com.garnevel.core.model.SalesTillStatus
import com.garnevel.feature.refund.RefundCalculator
import com.garnevel.feature.refund.RefundValueCalculator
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

/**
 * Saves the refund first, then prints it. A print failure is caught and the saved receipt is still
 * returned; a CancellationException thrown by printRefund is rethrown.
 */
suspend fun saveRefundAndPrint(
    saveRefund: () -> ReturnedReceipt,
    printRefund: suspend (ReturnedReceipt) -> Boolean,
): ReturnedReceipt {
    // Saving runs outside the try, so a save failure propagates to the caller and printing is
    // skipped.
    val refund = saveRefund()
    try {
        printRefund(refund)
    } catch (cancellation: CancellationException) {
        // Cancellation is rethrown so the coroutine still stops; the generic catch below would
        // otherwise swallow it.
        throw cancellation
    } catch (_: Exception) {
        // A print failure never rolls back the saved refund.
    }
    // The Boolean from printRefund is ignored, so the saved refund comes back whether printing
    // succeeded, returned false or threw.
    return refund
}

/**
 * ViewModel for the refund screen: loads a receipt by id, computes returnable quantities,
 * and processes the refund.
 */
class RefundViewModel(
    private val container: AppContainer,
    private val receiptId: UUID,
) {
    private val _state = MutableStateFlow(RefundUiState())
    val state: StateFlow<RefundUiState> = _state.asStateFlow()

    /**
     * Set by onAppear; adjust and processRefund return early while it is null. After loading it
     * holds the copy with the merged payment list.
     */
    private var receipt: Receipt? = null
    /**
     * Earlier returns for this receipt, used by cappedTotal; empty until onAppear finishes
     * loading.
     */
    private var priorReturns: List<ReturnedReceipt> = emptyList()
    /**
     * Maps each line item id to the receipt's item, so adjust can recompute a line's value.
     */
    private val itemsById = HashMap<UUID, LineItem>()

    fun onAppear() {
        // error is cleared so that a repeated load does not keep showing an earlier failure.
        _state.update { it.copy(loading = true, error = "") }
        container.scope.launch {
            val r = withContext(Dispatchers.IO) { container.salesStore.receipt(receiptId) }
            if (r == null) {
                _state.update { it.copy(loading = false, error = "Receipt not found.") }
                return@launch
            }
            // Stored before the till check. On a blocked receipt processRefund still stops,
            // because closedTillBlocked makes canProcess false and no lines are built.
            receipt = r

            // Block refund on a closed prior till.
            val closedTill = withContext(Dispatchers.IO) {
                val till = container.tillStore.getById(r.tillId)
                // Blocks only when the till is found, is Closed and is not the current till; a
                // till that is not found does not block.
                till?.status == SalesTillStatus.Closed && r.tillId != container.currentTill.salesTillId
            }
            if (closedTill) {
                _state.update { it.copy(loading = false, receiptNo = r.no, closedTillBlocked = true) }
                return@launch
            }

            // Cleared before refilling so a repeated onAppear does not keep items from an earlier
            // load.
            itemsById.clear()
            r.items.forEach { itemsById[it.lineItemId] = it }

            val (returnable, returns, payments) = withContext(Dispatchers.IO) {
                val returns = container.returnedReceiptStore.byReceipt(receiptId)
                // Stored payments plus the receipt's own, without duplicates by payment id.
                val payments = (container.salesStore.paymentsByReceipt(receiptId) + r.payments)
                    .distinctBy { it.paymentId }
                // Returnable quantities come from the receipt items together with every earlier
                // return of this receipt.
                Triple(RefundCalculator.returnableQuantities(r.items, returns), returns, payments)
            }
            // Line values and the total below are computed against this copy, so they see the
            // merged payments.
            val withPayments = r.copy(payments = payments)
            receipt = withPayments
            priorReturns = returns

            // Revoked items and items with nothing left get no line. For example, returnable 2
            // gives a line with returnQty 2 and the value of 2 units.
            val lines = r.items
                .filter { !it.isRevoked }
                .mapNotNull { item ->
                    val q = returnable[item.lineItemId] ?: BigDecimal.ZERO
                    if (q <= BigDecimal.ZERO) null
                    else RefundLineUi(
                        lineItemId = item.lineItemId,
                        description = item.description.orEmpty(),
                        unitPrice = item.effectiveUnitPrice,
                        returnable = q,
                        returnQty = q,
                        refundValue = RefundValueCalculator.lineRefundValue(withPayments, item, q),
                    )
                }

            _state.update {
                it.copy(loading = false, receiptNo = r.no, lines = lines, refundTotal = cappedTotal(withPayments, lines))
            }
        }
    }

    fun onReason(value: String) = _state.update { it.copy(reason = value) }

    fun increment(lineItemId: UUID) = adjust(lineItemId, BigDecimal.ONE)
    fun decrement(lineItemId: UUID) = adjust(lineItemId, BigDecimal.ONE.negate())

    private fun adjust(lineItemId: UUID, delta: BigDecimal) {
        val r = receipt ?: return
        val item = itemsById[lineItemId] ?: return
        _state.update { s ->
            val lines = s.lines.map { l ->
                if (l.lineItemId != lineItemId) l
                else {
                    // Clamped to zero through returnable. With returnable 3 and returnQty 3,
                    // increment leaves 3; with returnQty 0, decrement leaves 0.
                    val q = (l.returnQty + delta).max(BigDecimal.ZERO).min(l.returnable)
                    l.copy(
                        returnQty = q,
                        refundValue = RefundValueCalculator.lineRefundValue(r, item, q),
                    )
                }
            }
            // The total is rebuilt from every line, so changing one line also re-applies the cap
            // to the whole refund.
            s.copy(lines = lines, refundTotal = cappedTotal(r, lines))
        }
    }

    fun processRefund() {
        val r = receipt ?: return
        // A single snapshot keeps the saved quantities and reason the same as the ones canProcess
        // checked, even if the state changes during the save.
        val snapshot = _state.value
        if (!snapshot.canProcess) return
        val returns = snapshot.lines
            .filter { it.returnQty > BigDecimal.ZERO }
            .associate { it.lineItemId to it.returnQty }
        if (returns.isEmpty()) return

        // Setting busy makes canProcess false, so a repeated call returns early until the result
        // arrives.
        _state.update { it.copy(busy = true, error = "") }
        container.scope.launch {
            val till = container.currentTill
            val result: Result<ReturnedReceipt> = withContext(Dispatchers.IO) {
                try {
                    Result.success(
                        saveRefundAndPrint(
                            saveRefund = {
                                container.refundWriter.processRefund(
                                    original = r,
                                    returns = returns,
                                    returnedTill = till,
                                    cashierName = till.cashier.orEmpty(),
                                    cashierId = till.cashierId,
                                    now = OffsetDateTime.now(),
                                    reason = snapshot.reason.takeIf { it.isNotBlank() },
                                )
                            },
                            printRefund = { container.printReturnedReceipt(it) },
                        )
                    )
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // Only save errors reach this point as failures; print errors are already
                    // absorbed inside saveRefundAndPrint.
                    Result.failure(e)
                }
            }
            result
                .onSuccess {
                    // Runs only after the refund has been saved.
                    container.triggerDrain()
                    _state.update { it.copy(busy = false, completed = true) }
                }
                .onFailure { e ->
                    _state.update { it.copy(busy = false, error = e.message ?: "Refund failed.") }
                }
        }
    }

    /** Sums the line refund values and caps the sum to the receipt's remaining paid balance. */
    private fun cappedTotal(r: Receipt, lines: List<RefundLineUi>): BigDecimal {
        // Starts at zero, so an empty line list gives a gross of zero before the cap.
        var gross = BigDecimal.ZERO
        lines.forEach { gross = gross + it.refundValue }
        return RefundValueCalculator.capToPaidBalance(r, priorReturns, gross)
    }
}
