package com.garnevel.core.posui.receipts

import com.garnevel.core.model.Employee
import com.garnevel.core.model.PaymentType
import com.garnevel.core.model.Receipt
import com.garnevel.feature.checkout.TenderCorrection
import java.math.BigDecimal
import java.time.OffsetDateTime
import java.util.UUID
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * The tender correction flow: a supervisor-PIN gate (skipped when the cashier waiver is on),
 * a reason, then a correction receipt that backs out the live tenders and applies the chosen ones.
 *
 * Pure decisions (the balance-neutral build, amount / reason / split validation) live in
 * [TenderCorrection]; what remains is the imperative sequence: resolve the approver, load the
 * tender methods, build the correction (refusing it before anything is saved), then persist it.
 */
class TenderCorrectionController(
    private val scope: CoroutineScope,
    private val paymentTypes: suspend () -> List<PaymentType>,
    private val supervisorByPin: suspend (String) -> Employee?,
    private val persist: suspend (original: Receipt, correction: TenderCorrection.Result) -> Receipt,
    private val newId: () -> UUID,
    private val now: () -> OffsetDateTime = { OffsetDateTime.now() },
    private val onCorrected: (Receipt) -> Unit = {},
    /**
     * Whether the cashier may correct tenders without a supervisor PIN. Checked at [begin];
     * a failure counts as not allowed. Default closed.
     */
    private val allowCashier: suspend () -> Boolean = { false },
    /** Resolves the on-duty authorizer recorded on a supervisor-waived correction. */
    private val cashierOnDuty: suspend () -> CorrectionApprover? = { null },
    private val io: CoroutineDispatcher = Dispatchers.IO,
) {
    private val _state = MutableStateFlow(TenderCorrectionUiState())
    val state: StateFlow<TenderCorrectionUiState> = _state.asStateFlow()

    private var supervisor: Employee? = null
    /** The cashier-waiver authorizer captured at [begin] when [allowCashier] is on. */
    private var waivedApprover: CorrectionApprover? = null
    /** Bumped by every [begin] and [cancel]; async results from an older flow are dropped. */
    private var session = 0

    /** Start correcting a receipt's tenders: ask for the supervisor PIN — or, when the
     *  cashier-waiver permission is on, skip it and record the on-duty cashier — then load
     *  the tender methods. */
    fun begin(receipt: Receipt) {
        val live = TenderCorrection.livePayments(receipt)
        // A receipt without live payments has nothing to back out, so the flow never opens.
        if (live.isEmpty()) return
        // Clear approvers from any earlier receipt before the async waiver check, so confirm can
        // never sign with a stale approver.
        supervisor = null
        waivedApprover = null
        val token = ++session
        scope.launch {
            val waived = withContext(io) { runCatching { allowCashier() }.getOrDefault(false) }
            // A failing or null on-duty lookup leaves the approver null, which falls back to the
            // PIN stage even when the waiver is on.
            val approver = if (waived) withContext(io) { runCatching { cashierOnDuty() }.getOrNull() } else null
            if (token != session) return@launch
            waivedApprover = approver
            _state.value = TenderCorrectionUiState(
                receipt = receipt,
                stage = if (approver != null) TenderCorrectionStage.Edit else TenderCorrectionStage.Pin,
                supervisorName = approver?.name ?: "",
                live = live,
            )
            val types = withContext(io) { runCatching { paymentTypes() }.getOrDefault(emptyList()) }
            // Types arrive after a suspension, so they are applied only while the same receipt is
            // still open; a cancel or a newer begin in between keeps its own state.
            _state.update { if (it.receipt == receipt) it.copy(paymentTypes = types) else it }
        }
    }

    /** Close the flow without correcting. */
    fun cancel() {
        session++
        supervisor = null
        waivedApprover = null
        _state.value = TenderCorrectionUiState()
    }

    /** Dismiss the finished correction. */
    fun acknowledge() = cancel()

    fun submitPin(pin: String) {
        val receipt = _state.value.receipt ?: return
        val token = session
        scope.launch {
            // The PIN is trimmed, and a lookup that throws is treated like an unknown PIN.
            val employee = withContext(io) { runCatching { supervisorByPin(pin.trim()) }.getOrNull() }
            if (token != session) return@launch
            if (employee == null) {
                _state.update { it.copy(pinError = true) }
            } else {
                supervisor = employee
                _state.update {
                    // Only moves to Edit if the PIN was entered for the receipt still shown; the
                    // supervisor is still kept for confirm.
                    if (it.receipt == receipt) {
                        it.copy(stage = TenderCorrectionStage.Edit, supervisorName = employee.name, pinError = false)
                    } else it
                }
            }
        }
    }

    /** Pick a method to assign: in single mode the correction is that one tender for the total;
     *  in split mode it is the tender the next amount is added under, with the amount reset to
     *  what is still unassigned. */
    fun selectType(type: PaymentType) = _state.update {
        if (it.splitMode) {
            // Prefill with what is unassigned, clamped at zero: total 50 with 30 assigned gives
            // 20; with 60 assigned gives 0.
            it.copy(selectedTypeId = type.paymentTypeId, splitAmount = if (it.splitRemaining > BigDecimal.ZERO) it.splitRemaining else BigDecimal.ZERO, error = null)
        } else {
            it.copy(selectedTypeId = type.paymentTypeId, error = null)
        }
    }

    fun enterSplitMode() = _state.update {
        val total = it.receipt?.totalAfterTax ?: BigDecimal.ZERO
        val pick = it.selectedTypeId ?: it.paymentTypes.firstOrNull()?.paymentTypeId
        it.copy(splitMode = true, selectedTypeId = pick, splitAmount = total, error = null)
    }

    fun setSplitAmount(amount: BigDecimal) = _state.update {
        it.copy(splitAmount = amount, error = null)
    }

    /** Append the amount as a tender line of the selected type, then prefill the amount with
     *  what is left to assign (never below zero). */
    fun addSplitEntry() = _state.update {
        val type = it.paymentTypes.firstOrNull { t -> t.paymentTypeId == it.selectedTypeId }
        // Without a known selected type or a positive amount, the state stays unchanged.
        if (type == null || it.splitAmount <= BigDecimal.ZERO) {
            it
        } else {
            val entries = it.splitEntries + type.toEntry(it.splitAmount)
            val total = it.receipt?.totalAfterTax ?: BigDecimal.ZERO
            val remaining = TenderCorrection.splitRemaining(total, entries)
            it.copy(
                splitEntries = entries,
                splitAmount = if (remaining > BigDecimal.ZERO) remaining else BigDecimal.ZERO,
                error = null,
            )
        }
    }

    fun removeSplitEntry(index: Int) = _state.update {
        // An out-of-range index leaves the entries untouched.
        if (index !in it.splitEntries.indices) it
        else it.copy(splitEntries = it.splitEntries.filterIndexed { i, _ -> i != index }, error = null)
    }

    fun setReason(reason: String) = _state.update { it.copy(reason = reason, error = null) }

    /**
     * Correct the order's tenders with the chosen new entries: build the balance-neutral correction
     * (refusing it before anything is saved), persist it, then show the saved receipt as done.
     */
    fun confirm() {
        val current = _state.value
        val original = current.receipt ?: return
        // A supervisor present signs it; otherwise the cashier-waiver path's on-duty authorizer.
        val approver = supervisor?.let { CorrectionApprover(it.employeeId, it.name) } ?: waivedApprover ?: return
        // Stops a second tap from persisting the same correction twice while a save is in flight.
        if (current.saving) return
        val (correction, refusal) = TenderCorrection.build(
            receipt = original,
            live = current.live,
            entries = current.entries,
            supervisorId = approver.employeeId,
            supervisorName = approver.name,
            reason = current.reason,
            now = now(),
            newId = newId,
            fallbackTillId = current.live.firstOrNull()?.salesTillId ?: UUID(0, 0),
        )
        // A refused build only shows the error; nothing is persisted.
        if (correction == null) {
            _state.update { it.copy(error = refusal.toError()) }
            return
        }
        _state.update { it.copy(saving = true, error = null) }
        scope.launch {
            // On failure the state is kept and saving is cleared, so the user can retry with the
            // same entries.
            withContext(io) { runCatching { persist(original, correction) } }
                .onSuccess { updated ->
                    supervisor = null
                    waivedApprover = null
                    // A fresh state replaces all entries; approvers are cleared above, so the next
                    // correction asks for a PIN again.
                    _state.value = TenderCorrectionUiState(receipt = updated, stage = TenderCorrectionStage.Done)
                    onCorrected(updated)
                }
                .onFailure { _state.update { it.copy(saving = false, error = TenderCorrectionError.SaveFailed) } }
        }
    }

    // A null refusal falls through to NothingToCorrect.
    private fun TenderCorrection.Refusal?.toError(): TenderCorrectionError = when (this) {
        TenderCorrection.Refusal.AmountMismatch -> TenderCorrectionError.AmountMismatch
        TenderCorrection.Refusal.ReasonRequired -> TenderCorrectionError.ReasonRequired
        else -> TenderCorrectionError.NothingToCorrect
    }
}
