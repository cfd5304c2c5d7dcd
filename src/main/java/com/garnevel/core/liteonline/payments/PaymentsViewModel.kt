package com.garnevel.core.liteonline.payments

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The whole Payments page in one state holder.
 *
 * It owns the **page machine** as well as the data. The two belong together
 * because `Payments` and `Riders` are one origin, and `Scan` returns to wherever
 * it was opened from.
 */
class PaymentsViewModel(
    private val scope: CoroutineScope,
    private val client: PaymentsClient,
    start: PaymentsPage = PaymentsPage.Payments,
    private val io: CoroutineDispatcher = Dispatchers.IO
) {
    /**
     * returnTo starts at the start page, so a Scan or Bank opened first still has somewhere to
     * return to.
     */
    private val _state = MutableStateFlow(PaymentsUiState(page = start, returnTo = start))
    val state: StateFlow<PaymentsUiState> = _state.asStateFlow()

    private fun update(change: (PaymentsUiState) -> PaymentsUiState) {
        _state.value = change(_state.value)
    }

    /** Loads the page; ignored while a load is already running. */
    fun load() {
        // The loading flag is separate from busy, so a load can run alongside a save.
        if (_state.value.loading) return
        update { it.copy(loading = true, problem = null) }
        scope.launch {
            try {
                val view = withContext(io) { client.load() }
                update { it.copy(view = view, loading = false) }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so a cancelled scope ends the coroutine instead of
                // being shown as a load problem.
                throw e
            } catch (e: Exception) {
                update { it.copy(problem = PaymentsRules.problemOf(e), loading = false) }
            }
        }
    }

    // MARK: - Page machine

    /**
     * Open a page.
     *
     * Opening `Payments` or `Riders` makes it the return target; opening any
     * other page from one of them remembers that origin, so leaving returns there.
     *
     * Opening `Scan` drops the previous check, and opening `Bank` refills the
     * bank fields from the loaded view.
     */
    fun open(page: PaymentsPage) {
        // snapshot.page is the page being left. Only Payments or Riders replace returnTo, so going
        // from Scan to Bank keeps the earlier origin.
        val snapshot = _state.value
        val view = snapshot.view
        update { s ->
            s.copy(
                page = page,
                returnTo = if (page == PaymentsPage.Payments || page == PaymentsPage.Riders) {
                    page
                } else {
                    if (snapshot.page == PaymentsPage.Payments ||
                        snapshot.page == PaymentsPage.Riders
                    ) snapshot.page else s.returnTo
                },
                problem = null,
                check = if (page == PaymentsPage.Scan) null else s.check,
                bankName = if (page == PaymentsPage.Bank) view?.bankName ?: "" else s.bankName,
                bankAccountName = if (page == PaymentsPage.Bank) view?.bankAccountName ?: ""
                    else s.bankAccountName,
                bankAccountNumber = if (page == PaymentsPage.Bank) view?.bankAccountNumber ?: ""
                    else s.bankAccountNumber,
                riderAdded = false
            )
        }
    }

    /**
     * Leave the current page. Returns false when there is nowhere to go, so the
     * host can close or treat it as handled.
     *
     * Two guards:
     *  - `Payments` only "closes" when it is the start page; with a `start` of
     *    Riders it backs to Riders;
     *  - back is inert while a QR check or QR save is in flight.
     */
    fun back(start: PaymentsPage): Boolean {
        val snapshot = _state.value
        // A QR check or QR save in flight makes back report handled without moving. Other busy
        // kinds, such as a toggle save, do not block leaving.
        if (snapshot.busy == PaymentsBusy.Check ||
            snapshot.busy == PaymentsBusy.SaveQr) return true

        val next: PaymentsPage = when (snapshot.page) {
            PaymentsPage.Confirm -> PaymentsPage.Scan
            PaymentsPage.Scan, PaymentsPage.Bank -> snapshot.returnTo
            PaymentsPage.Riders -> {
                // When Riders is the start page it is the root, so there is nowhere further back.
                if (start == PaymentsPage.Riders) return false
                PaymentsPage.Payments
            }
            PaymentsPage.Payments -> {
                // When Payments is not the start page, back goes to the start. With a start of
                // Riders, that is Riders.
                if (start == PaymentsPage.Payments) return false
                start
            }
        }
        update { it.copy(page = next, problem = null, riderAdded = false) }
        return true
    }

    fun dismissProblem() = update { it.copy(problem = null) }

    // MARK: - Toggles

    /** One request carries one change. */
    fun setCashAtPickup(on: Boolean) =
        save(PaymentsBusy.CashAtPickup, PaymentsChange(cashAtPickup = on))

    fun setCashOnDelivery(on: Boolean) {
        val view = _state.value.view ?: return
        // Turning this ON when it is not allowed yet shows why instead of saving.
        if (on && !view.cashOnDeliveryAllowed) {
            update { it.copy(problem = PaymentsProblem.NeedsRiders) }
            return
        }
        save(PaymentsBusy.CashOnDelivery, PaymentsChange(cashOnDelivery = on))
    }

    /** Enabling transfers with no account behind them opens Bank details
     *  instead. Turning it OFF needs no account and never asks. */
    fun setBankTransfer(on: Boolean) {
        val view = _state.value.view ?: return
        // A null or blank stored number counts as no account.
        if (on && view.bankAccountNumber.isNullOrBlank()) {
            open(PaymentsPage.Bank)
            return
        }
        save(PaymentsBusy.BankTransfer, PaymentsChange(bankTransfer = on))
    }

    fun setSelfDelivery(on: Boolean) =
        save(PaymentsBusy.SelfDelivery, PaymentsChange(selfDelivery = on))

    // MARK: - Bank details

    fun setBankName(value: String) = update {
        it.copy(bankName = value, problem = null)
    }

    fun setBankAccountName(value: String) = update {
        it.copy(bankAccountName = value, problem = null)
    }

    fun setBankAccountNumber(value: String) = update {
        it.copy(bankAccountNumber = value, problem = null)
    }

    /**
     * Save the account, then return to where we came from.
     *
     * The number is validated here, before anything reaches the server.
     */
    fun saveBank() {
        val snapshot = _state.value
        // A null result means the number is rejected and nothing is sent. Otherwise the normalized
        // form is what gets saved.
        val account = PaymentsRules.normalizeBankAccount(snapshot.bankAccountNumber)
        if (account == null) {
            update { it.copy(problem = PaymentsProblem.BankAccountNumber) }
            return
        }
        // Saving the account also turns bank transfers on in the same request.
        save(
            PaymentsBusy.Bank,
            PaymentsChange(
                bankTransfer = true,
                bankName = snapshot.bankName.trim(),
                bankAccountName = snapshot.bankAccountName.trim(),
                bankAccountNumber = account
            ),
            thenGoTo = snapshot.returnTo
        )
    }

    // MARK: - The machine, once

    private fun save(
        busy: PaymentsBusy,
        change: PaymentsChange,
        thenGoTo: PaymentsPage? = null
    ) {
        // Only one request runs at a time. A toggle made while busy is dropped without any problem
        // being shown.
        if (_state.value.busy != null) return
        call(busy, thenGoTo = thenGoTo, block = { client.save(change) })
    }

    // MARK: - Scan

    /**
     * A payment QR arrives as text or as a photo; either way the server checks
     * it and the result is shown on Confirm.
     */
    fun checkText(text: String) {
        // Ignore input while another request is in flight.
        if (_state.value.busy != null) return
        if (!PaymentsRules.looksLikePaymentQr(text)) {
            update { it.copy(problem = PaymentsProblem.NotPaymentQr) }
            return
        }
        // The QR test runs on the raw text, while the server receives the trimmed text.
        check { client.checkText(text.trim()) }
    }

    /** The image is handed over as it was, never re-encoded. */
    fun checkPhoto(image: ByteArray, contentType: String = "image/jpeg") {
        if (_state.value.busy != null) return
        check { client.checkPhoto(image, contentType) }
    }

    /**
     * A host that could not read the file says so here, which is a different
     * problem from "that is not a payment QR code".
     */
    fun photoUnreadable() {
        update { it.copy(problem = PaymentsProblem.NotAnImage) }
    }

    private fun check(block: () -> QrCheck) {
        // This sets busy without a guard of its own, so callers must check busy first.
        update { it.copy(busy = PaymentsBusy.Check, problem = null) }
        scope.launch {
            try {
                val result = withContext(io) { block() }
                // Only a successful check moves to Confirm. On failure the page stays where it was
                // and shows the problem.
                update { it.copy(page = PaymentsPage.Confirm, check = result, busy = null) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                update { it.copy(problem = PaymentsRules.problemOf(e), busy = null) }
            }
        }
    }

    /** Saves the checked QR, clears the check and returns to Payments. With no
     *  check yet, opens Scan instead. */
    fun confirmQr() {
        // With no check, this opens Scan even while busy, because the busy guard comes after it.
        val result = _state.value.check ?: return open(PaymentsPage.Scan)
        if (_state.value.busy != null) return
        call(
            PaymentsBusy.SaveQr,
            thenGoTo = PaymentsPage.Payments,
            clearCheck = true,
            block = { client.saveQr(result.paymentQrText) }
        )
    }

    // MARK: - Riders

    fun setRiderPhone(value: String) = update {
        it.copy(riderPhone = value, problem = null, riderAdded = false)
    }

    fun addRider() {
        val phone = _state.value.riderPhone.trim()
        // An empty phone is reported even while another request is busy, because this test runs
        // before the busy guard.
        if (phone.isEmpty()) {
            update { it.copy(problem = PaymentsProblem.Phone) }
            return
        }
        if (_state.value.busy != null) return
        call(
            PaymentsBusy.AddRider,
            after = { it.copy(riderPhone = "", riderAdded = true) },
            block = { client.addRider(phone) }
        )
    }

    fun removeRider(riderId: String) {
        if (_state.value.busy != null) return
        // removing is set before the call starts. The call's own updates never touch it, so
        // both after and onFail must clear it.
        update { it.copy(removing = riderId) }
        call(
            PaymentsBusy.RemoveRider,
            after = { it.copy(removing = null) },
            onFail = { it.copy(removing = null) },
            block = { client.removeRider(riderId) }
        )
    }

    // MARK: - The one call shape every save goes through

    private fun call(
        busy: PaymentsBusy,
        thenGoTo: PaymentsPage? = null,
        clearCheck: Boolean = false,
        after: (PaymentsUiState) -> PaymentsUiState = { it },
        onFail: (PaymentsUiState) -> PaymentsUiState = { it },
        block: () -> PaymentsView
    ) {
        // Each call resets riderAdded first. Only addRider's after sets it back to true, once
        // its request succeeds.
        update { it.copy(busy = busy, problem = null, riderAdded = false) }
        scope.launch {
            try {
                val view = withContext(io) { block() }
                // after runs on the already-updated copy, so it can override view, page or check.
                update { s ->
                    after(
                        s.copy(
                            view = view,
                            busy = null,
                            page = thenGoTo ?: s.page,
                            // The scan is cleared only when the caller asks for it.
                            check = if (clearCheck) null else s.check
                        )
                    )
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                update { s ->
                    onFail(s.copy(problem = PaymentsRules.problemOf(e), busy = null))
                }
            }
        }
    }
}
