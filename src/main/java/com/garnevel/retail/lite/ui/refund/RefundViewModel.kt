package com.garnevel.retail.lite.ui.refund

import com.garnevel.core.model.EMPTY_UUID
import com.garnevel.core.model.LineItem
import com.garnevel.core.model.Receipt
import com.garnevel.core.model.ReturnedReceipt
import com.garnevel.core.model.SalesTillStatus
import com.garnevel.core.model.Uuid7
import com.garnevel.core.refundapproval.RefundApprovalCheck
import com.garnevel.core.refundapproval.RefundApprovalFlow
import com.garnevel.core.refundapproval.RefundRequestInfo
import com.garnevel.core.refundapproval.RefundRequestLine
import com.garnevel.feature.refund.RefundCalculator
import com.garnevel.feature.refund.RefundValueCalculator
import com.garnevel.retail.lite.di.AppContainer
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

    private val _state = MutableStateFlow(RefundUiState())
    val state: StateFlow<RefundUiState> = _state.asStateFlow()

    private var receipt: Receipt? = null
    private var priorReturns: List<ReturnedReceipt> = emptyList()

    /** Line id → line, filled when the receipt loads. */
    private val itemsById = HashMap<UUID, LineItem>()

    fun onAppear() {
        // Clears any earlier error so a retry starts from a clean message.
        _state.update { it.copy(loading = true, error = "") }
        container.scope.launch {
            val r = withContext(Dispatchers.IO) { container.salesStore.receipt(receiptId) }
            if (r == null) {
                _state.update { it.copy(loading = false, error = "Receipt not found.") }
                return@launch
            }
            receipt = r
            // The sale's till is closed and isn't the current till: the refund is blocked.
            val originalTillClosed = withContext(Dispatchers.IO) {
                val originalTill = container.tillStore.getById(r.tillId)
                // Blocked only when the original till is known, closed and not the current till; a
                // till that can't be found does not block the refund.
                originalTill?.status == SalesTillStatus.Closed &&
                    r.tillId != container.currentTill.salesTillId
            }
            if (originalTillClosed) {
                _state.update { it.copy(loading = false, receiptNo = r.no, closedTillBlocked = true) }
                return@launch
            }
            // Cleared first so a repeated `onAppear` does not keep lines from an earlier load.
            itemsById.clear()
            r.items.forEach { itemsById[it.lineItemId] = it }
            // Returnable quantities, prior returns and original payments (deduplicated by id).
            val (returnable, priors, payments) = withContext(Dispatchers.IO) {
                val priors = container.returnedReceiptStore.byReceipt(receiptId)
                // Payments from the store come first, so when both sources carry the same payment
                // id, the store's copy is the one kept.
                val payments = (container.salesStore.paymentsByReceipt(receiptId) + r.payments)
                    .distinctBy { it.paymentId }
                Triple(RefundCalculator.returnableQuantities(r.items, priors), priors, payments)
            }
            // Line values, the capped total and the refund write all use this merged copy, not the
            // receipt as loaded.
            val receiptWithPayments = r.copy(payments = payments)
            receipt = receiptWithPayments
            priorReturns = priors
            val lines = r.items
                .filter { !it.isRevoked }
                .mapNotNull { li ->
                    val qty = returnable[li.lineItemId] ?: BigDecimal.ZERO
                    // Lines with no returnable quantity left, or missing from the result, are not
                    // shown.
                    if (qty <= BigDecimal.ZERO) null
                    else RefundLineUi(
                        lineItemId = li.lineItemId,
                        description = li.description.orEmpty(),
                        unitPrice = li.effectiveUnitPrice,
                        returnable = qty,
                        returnQty = qty,
                        refundValue = RefundValueCalculator.lineRefundValue(receiptWithPayments, li, qty),
                    )
                }
            // The approval mode sets both `submitsRequest` and the initial `busy` lock.
            val approvalMode = withContext(Dispatchers.IO) { container.refundRequestMode() }
            _state.update {
                it.copy(
                    loading = false,
                    receiptNo = r.no,
                    lines = lines,
                    refundTotal = cappedTotal(receiptWithPayments, lines),
                    busy = approvalMode,
                    approval = it.approval.copy(mode = approvalMode),
                )
            }
            // Load the approval status; an approved request is mapped onto the form.
            try {
                loadApproval()
            } finally {
                // In request mode, `busy` stays true until the approval status has loaded,
                // which keeps actions locked. The `finally` releases it even if loading throws.
                if (approvalMode) _state.update { it.copy(busy = false) }
            }
        }
    }

    /** Fetches approval status for this receipt and, when approved, prefills the form. */
    private suspend fun loadApproval() {
        // The current approval state is passed along so `load` can build on it.
        val approval = container.refundApproval.load(receiptId, _state.value.approval)
        _state.update { it.copy(approval = approval) }
        approval.approved?.let { applyApprovalToForm(it) }
    }

    /**
     * Maps an approval's approved quantities onto the form (capped to what is still
     * returnable) and adopts its reason when it has one.
     */
    private fun applyApprovalToForm(request: RefundRequestInfo) {
        val receipt = receipt ?: return
        _state.update { s ->
            val lines = s.lines.map { ui ->
                val li = itemsById[ui.lineItemId] ?: return@map ui
                // A line missing from the approval counts as zero. The approved quantity is
                // clamped to the range 0..returnable, e.g. approved 5 with 3 returnable gives 3,
                // and approved -1 gives 0.
                val approved = (request.quantities[ui.lineItemId] ?: BigDecimal.ZERO)
                    .min(ui.returnable)
                    .max(BigDecimal.ZERO)
                ui.copy(
                    returnQty = approved,
                    refundValue = RefundValueCalculator.lineRefundValue(receipt, li, approved),
                )
            }
            s.copy(
                lines = lines,
                reason = request.reason.ifBlank { s.reason },
                refundTotal = cappedTotal(receipt, lines),
            )
        }
    }

    /** Re-reads the approval status; on approval this maps onto the form. */
    fun checkApproval() {
        _state.update { it.copy(error = "", approvalCheck = null) }
        container.scope.launch { loadApproval() }
    }

    /** Cancels the "Send refund request" confirmation sheet (Not now). */
    fun dismissRequestConfirm() {
        // Only the confirmation flag is reset; the other approval fields are left as they are.
        _state.update { it.copy(approval = it.approval.copy(confirming = false)) }
    }

    /**
     * Sends the refund request for the lines being returned; with nothing to return it only
     * closes the confirmation.
     */
    fun confirmSendRequest() {
        val receipt = receipt ?: return
        // This snapshot supplies the reason and total sent; edits made while the request is in
        // flight are not included.
        val s = _state.value
        // Only lines with a positive quantity go into the request.
        val submitted = s.lines.filter { it.returnQty > BigDecimal.ZERO }
        if (submitted.isEmpty()) {
            dismissRequestConfirm()
            return
        }
        _state.update {
            it.copy(
                busy = true,
                error = "",
                approval = it.approval.copy(confirming = false),
            )
        }
        container.scope.launch {
            val lines = submitted.map { ui ->
                val li = itemsById[ui.lineItemId]
                RefundRequestLine(
                    lineItemId = ui.lineItemId,
                    productId = li?.productId ?: EMPTY_UUID,
                    description = ui.description,
                    quantity = ui.returnQty,
                    amount = ui.refundValue,
                )
            }
            val approval = container.refundApproval.send(
                requestId = Uuid7.next(),
                receipt = receipt,
                till = container.currentTill,
                reason = s.reason,
                total = s.refundTotal,
                lines = lines,
                previous = _state.value.approval,
            )
            _state.update { it.copy(busy = false, approval = approval) }
        }
    }

    fun onReason(value: String) = _state.update { it.copy(reason = value) }

    /** Raises the refund quantity for a line by one, never past the returnable quantity. */
    fun increment(lineItemId: UUID) = adjust(lineItemId, BigDecimal.ONE)

    /** Lowers the refund quantity for a line by one, never below zero. */
    fun decrement(lineItemId: UUID) = adjust(lineItemId, BigDecimal.ONE.negate())

    private fun adjust(lineItemId: UUID, delta: BigDecimal) {
        val receipt = receipt ?: return
        val li = itemsById[lineItemId] ?: return
        _state.update { s ->
            val lines = s.lines.map { ui ->
                if (ui.lineItemId == lineItemId) {
                    // Clamped to 0..returnable, e.g. at 2 of 2, increment stays at 2, and at 0,
                    // decrement stays at 0.
                    val next = ui.returnQty.add(delta).max(BigDecimal.ZERO).min(ui.returnable)
                    ui.copy(returnQty = next, refundValue = RefundValueCalculator.lineRefundValue(receipt, li, next))
                } else ui
            }
            // Clear any approval-check warning as soon as the cashier adjusts a quantity.
            s.copy(lines = lines, refundTotal = cappedTotal(receipt, lines), approvalCheck = null)
        }
    }

    /** Processes the refund, or in request mode opens the send-request confirmation. */
    fun processRefund() {
        val receipt = receipt ?: return
        val s = _state.value
        // `canProcess` gates both the request confirmation and the refund write.
        if (!s.canProcess) return
        // In request mode no refund is written; the request confirmation is shown instead.
        if (s.approval.submitsRequest) {
            _state.update { it.copy(error = "", approvalCheck = null, approval = it.approval.copy(confirming = true)) }
            return
        }
        // Captured once so the check and the payout below use the same approval.
        val approved = s.approval.approved
        // An approved refund must still match the current form; otherwise show why it is blocked.
        if (approved != null) {
            val check = RefundApprovalFlow.check(
                approval = approved,
                currentTotal = s.refundTotal,
                requestedQuantities = s.lines.associate { it.lineItemId to it.returnQty },
            )
            if (check != RefundApprovalCheck.OK) {
                _state.update { it.copy(approvalCheck = check) }
                return
            }
        }
        val requested = s.lines
            .filter { it.returnQty > BigDecimal.ZERO }
            .associate { it.lineItemId to it.returnQty }
        // With every quantity at zero nothing is written, and the state is left unchanged.
        if (requested.isEmpty()) return
        _state.update { it.copy(busy = true, error = "", approvalCheck = null) }
        container.scope.launch {
            // For an approved request the payout is reserved first; its refund id is reused for the write.
            var payoutRefundId: UUID? = null
            if (approved != null) {
                val reserved = container.refundApproval.reservePayout(
                    requestId = approved.id,
                    approved = approved,
                    previous = _state.value.approval,
                    newId = Uuid7::next,
                )
                // With no payable amount nothing is refunded, and the form is re-mapped to the
                // latest approval so the cashier sees what may still be paid.
                if (reserved.payable == null) {
                    _state.update { it.copy(busy = false, approval = reserved.approval) }
                    // Refresh the form from the latest approval.
                    reserved.approval.approved?.let { applyApprovalToForm(it) }
                    return@launch
                }
                // The written refund reuses the reserved id, so the payout reservation and the
                // refund record share one id.
                payoutRefundId = reserved.refundId
            }
            // The refund write and the print run on the IO dispatcher.
            val till = container.currentTill
            // Any failure in the write or the print becomes a failed `Result`, and the message is
            // shown below.
            val result = withContext(Dispatchers.IO) {
                try {
                    Result.success(
                        saveRefundAndPrint({
                            container.refundWriter.processRefund(
                                original = receipt,
                                returns = requested,
                                returnedTill = till,
                                cashierName = till.cashier.orEmpty(),
                                cashierId = till.cashierId,
                                now = OffsetDateTime.now(),
                                reason = s.reason.takeIf { it.isNotBlank() },
                                returnedReceiptId = payoutRefundId,
                            )
                        }) { created ->
                            // Once the refund is written, mark the approved request paid, then print.
                            approved?.let { container.refundApproval.markPaid(it.id) }
                            container.printReturnedReceipt(created)
                        }
                    )
                } catch (e: CancellationException) {
                    // Cancellation must propagate out of the coroutine; catching it in the general
                    // branch below would turn a cancelled refund into a "Refund failed." message.
                    throw e
                } catch (e: Exception) {
                    Result.failure(e)
                }
            }
            result.fold(
                onSuccess = {
                    container.triggerDrain()
                    _state.update { it.copy(busy = false, completed = true) }
                },
                onFailure = { e ->
                    _state.update { it.copy(busy = false, error = e.message ?: "Refund failed.") }
                },
            )
        }
    }

    /** Sum of line refunds, capped to the paid balance left after prior returns. */
    private fun cappedTotal(original: Receipt, lines: List<RefundLineUi>): BigDecimal =
        RefundValueCalculator.capToPaidBalance(
            receipt = original,
            priorReturns = priorReturns,
            candidate = lines.fold(BigDecimal.ZERO) { acc, l -> acc.add(l.refundValue) },
        )
}

/**
 * Saves the refund first and only then dispatches the best-effort print.
 * A print failure never fails the operation; the saved receipt is returned
 * either way.
 */
internal suspend fun saveRefundAndPrint(
    saveRefund: () -> ReturnedReceipt,
    printRefund: suspend (ReturnedReceipt) -> Boolean,
): ReturnedReceipt {
    // A save failure propagates from here, so nothing is printed for an unsaved refund.
    val receipt = saveRefund()
    try {
        // The returned flag is ignored; a false result changes nothing.
        printRefund(receipt)
    } catch (e: CancellationException) {
        // Never swallow cancellation — it must propagate so structured
        // concurrency can tear the work down promptly.
        throw e
    } catch (e: Exception) {
        // The refund is already saved; a printer fault must not mask a
        // completed operation.
    }
    return receipt
}
