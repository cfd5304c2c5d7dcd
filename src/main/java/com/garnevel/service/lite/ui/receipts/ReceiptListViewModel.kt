package com.garnevel.service.lite.ui.receipts

import com.garnevel.core.data.TenderCorrectionWriter
import com.garnevel.core.model.DemoRosterRow
import com.garnevel.core.model.EMPTY_UUID
import com.garnevel.core.model.Receipt
import com.garnevel.core.model.TillTotals
import com.garnevel.core.model.Uuid7
import com.garnevel.core.posui.receipts.PastDayReceiptScope
import com.garnevel.core.posui.receipts.ReceiptDateFilter
import com.garnevel.core.posui.receipts.TenderCorrectionController
import com.garnevel.core.posui.receipts.cashierApprover
import com.garnevel.feature.refund.refundStatus
import com.garnevel.feature.till.TillPaymentTotals
import com.garnevel.service.lite.R
import com.garnevel.service.lite.di.AppContainer

import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * The receipt browser: lists the receipts of the current scope, searchable by
 * receipt number, customer or cashier; a selected receipt can be reprinted or
 * have its payment corrected.
 */
class ReceiptListViewModel(
    private val container: AppContainer,
) {

    private val _state = MutableStateFlow(ReceiptListUiState())
    val state: StateFlow<ReceiptListUiState> = _state.asStateFlow()

    // The loaded receipts before filtering; search narrows these client-side.
    private var all: List<Receipt> = emptyList()

    /** The running [loadFor] load, replaced by the next one. */
    private var loadJob: Job? = null

    /** The container's demo supervisor roster. */
    fun demoSupervisorRoster(): (suspend () -> List<DemoRosterRow>)? =
        container.demoSupervisorRoster()

    /** The tenant's time zone, if one is configured. */
    val tenantZone: ZoneId?
        get() = container.tenantZone()

    /** Loads the receipts of the opening scope. */
    fun onAppear() {
        // An empty till id means no till is open. The opening filter then gets a null till date.
        val till = container.currentTill.takeIf {
            it.salesTillId != EMPTY_UUID
        }
        // Without a tenant zone, the device zone decides what "today" is.
        val zone = container.tenantZone() ?: ZoneId.systemDefault()
        val currentDate = LocalDate.now(zone)
        loadFor(PastDayReceiptScope.openingFilter(till?.date, currentDate))
    }

    /** The date range dropdown's handler; ignored unless past days are
     *  allowed. */
    fun selectRange(range: ReceiptDateFilter) {
        // The flag comes from the last finished load, so range changes are refused until a load
        // has shown that past days are allowed.
        if (!_state.value.allowPastDays) return // wide scope locked away
        loadFor(range)
    }

    private fun loadFor(range: ReceiptDateFilter) {
        _state.update { it.copy(loading = true, notice = "", selected = null) }
        loadJob?.cancel()
        loadJob = container.scope.launch {
            // The permission is read again on every load, so a changed setting takes effect at the
            // next appear or range change.
            val allowPastDays = withContext(Dispatchers.IO) {
                container.allowsPastDayReceiptLookup()
            }
            val (receipts, refundStatuses) = withContext(Dispatchers.IO) {
                // Past-day lookup reads the resolved date range; otherwise
                // only the recent receipts are loaded.
                val receipts = if (allowPastDays) {
                    val zone = container.tenantZone() ?: ZoneId.systemDefault()
                    val today = LocalDate.now(zone)
                    val span = range.resolve(today)
                    container.salesStore.receiptsBetween(
                        span.start.toString(),
                        span.endInclusive.toString(),
                    )
                } else {
                    container.salesStore.recentReceipts()
                }
                // Refund status per receipt, computed here from the returns
                // grouped by receipt so the list only renders it.
                val returnsByReceipt = container.returnedReceiptStore.all()
                    .groupBy { it.receiptId }
                // One status per receipt id; if an id appears twice, the later receipt's status
                // wins.
                val statuses = receipts.associate { receipt ->
                    receipt.receiptId to
                        refundStatus(receipt, returnsByReceipt[receipt.receiptId].orEmpty())
                }
                receipts to statuses
            }
            // The unfiltered list is kept so a search can narrow it again without another read.
            all = receipts
            _state.update { state ->
                state.copy(
                    loading = false,
                    receipts = filter(receipts, state.searchTerm, allowPastDays, range),
                    refunds = refundStatuses,
                    allowPastDays = allowPastDays,
                    presets = PastDayReceiptScope.presets(allowPastDays),
                    dateFilter = range,
                )
            }
        }
    }

    /** Re-reads the current till's takings off the main dispatcher; a failed
     *  read yields empty totals. */
    fun refreshTakings() {
        container.scope.launch {
            val totals = withContext(Dispatchers.IO) {
                // Any failure while reading, including one outside the per-read guards, shows
                // empty totals instead of leaving the old ones.
                try { readTakings() } catch (_: Throwable) { TillTotals() }
            }
            _state.update { it.copy(takings = totals) }
        }
    }

    /** The current till's takings from its payments, the returns it paid out
     *  and its line items; any failed read counts as empty. */
    private fun readTakings(): TillTotals {
        val till = container.currentTill
        // With no open till there is nothing to total, so the totals are empty.
        if (till.salesTillId == EMPTY_UUID) return TillTotals()
        // Each read fails on its own: a failed ticket read gives empty totals, and a failed
        // per-ticket read only drops that ticket's payments or items.
        val tickets = runCatching {
            container.salesStore.ticketsByTill(till.salesTillId)
        }.getOrDefault(emptyList())
        val payments = tickets.flatMap {
            runCatching { container.salesStore.paymentsByTicket(it.ticketId) }
                .getOrDefault(emptyList())
        }
        val items = tickets.flatMap {
            runCatching { container.salesStore.lineItemsByTicket(it.ticketId) }
                .getOrDefault(emptyList())
        }
        // Only the returns processed on this till.
        val refunds = runCatching { container.returnedReceiptStore.all() }
            .getOrDefault(emptyList())
            .filter { it.returnedTillId == till.salesTillId }
        // Only active payment types are used in the totals.
        val paymentTypes = runCatching { container.paymentTypeStore.active() }
            .getOrDefault(emptyList())
        return TillPaymentTotals.of(
            payments, refunds, paymentTypes, items,
        )
    }

    fun onSearch(term: String) = _state.update {
        it.copy(
            searchTerm = term,
            receipts = filter(all, term, it.allowPastDays, it.dateFilter),
        )
    }

    fun select(receipt: Receipt) =
        _state.update { it.copy(selected = receipt, notice = "") }

    fun clearSelection() = _state.update { it.copy(selected = null, notice = "") }

    /** Reprints the selected receipt; ignored while a reprint is running. */
    fun reprint() {
        val receipt = _state.value.selected ?: return
        // A second tap while a reprint is in flight is dropped, so the receipt is not sent twice.
        if (_state.value.reprinting) return
        _state.update { it.copy(reprinting = true, notice = "") }
        container.scope.launch {
            // True when sent, false when no printer is available.
            val sent = withContext(Dispatchers.IO) {
                // A thrown error becomes the "print failed" message. It is kept apart from a false
                // result, which means no printer.
                runCatching { container.reprintReceipt(receipt) }
            }
            val message = sent.fold(
                onSuccess = { printed ->
                    container.text(
                        if (printed) R.string.svc_print_sent
                        else R.string.svc_print_no_printer,
                    )
                },
                onFailure = { container.text(R.string.svc_print_failed) },
            )
            // The reprinting flag is cleared whatever the outcome, so reprint works again
            // afterwards.
            _state.update { it.copy(reprinting = false, notice = message) }
        }
    }

    // Narrows the receipts visible in the scope by number, customer name or
    // cashier, ignoring case.
    private fun filter(
        all: List<Receipt>,
        term: String,
        allowPastDays: Boolean,
        range: ReceiptDateFilter,
    ): List<Receipt> {
        val currentTillId = container.currentTill.salesTillId
        // The date is taken on each call, so a search after midnight uses the new day's scope.
        val currentDate = LocalDate.now(
            container.tenantZone() ?: ZoneId.systemDefault(),
        )
        val inScope = PastDayReceiptScope.visible(
            loaded = all,
            allowPastDays = allowPastDays,
            currentTillId = currentTillId,
            filter = range,
            today = currentDate,
        )
        // A term of only whitespace counts as empty and shows the whole scope.
        val needle = term.trim()
        if (needle.isEmpty()) return inScope
        return inScope.filter {
            it.no.contains(needle, ignoreCase = true) ||
                it.customerName.contains(needle, ignoreCase = true) ||
                (it.cashier ?: "").contains(needle, ignoreCase = true)
        }
    }

    // Payment correction on a persisted receipt. It runs at app scope; a
    // supervisor PIN (active, not discontinued) authorises it unless the
    // store setting lets cashiers correct payments. After a correction the
    // selection is cleared and the list and takings are reloaded.
    val correction = TenderCorrectionController(
        scope = container.scope,
        paymentTypes = { container.paymentTypeStore.active() },
        supervisorByPin = { pin ->
            container.employeeStore.findByPin(pin)?.takeIf {
                // An unknown PIN, a non-supervisor or a discontinued supervisor all give null and
                // are refused.
                it.isSupervisor && !it.isDiscontinued
            }
        },
        persist = { receipt, result ->
            TenderCorrectionWriter(
                sales = container.salesStore,
                outbox = container.outbox,
            ).apply(receipt, result, OffsetDateTime.now())
        },
        newId = Uuid7::next,
        onCorrected = { _ ->
            clearSelection()
            loadFor(_state.value.dateFilter)
            refreshTakings()
        },
        allowCashier = { container.settingStore.bool("pos.change-payment.allow-cashier") },
        cashierOnDuty = {
            cashierApprover(container.currentTill.cashierId, container.currentTill.cashier)
        },
    )
}
