/*
 * Drives a receipt list screen by publishing one ReceiptListUiState through a StateFlow. loadFor
 * is the central path: it cancels the previous load, checks past-day access, and reads receipts
 * and their refund statuses on the IO dispatcher. It then starts an app-order load and a
 * refund-request refresh. Searching re-filters the cached lists `all` and `allAppOrders` without
 * touching the stores. After a saved tender correction, the controller clears the selection,
 * reloads the current filter and refreshes the till takings.
 */
package com.garnevel.retail.lite.ui.receipts

import com.garnevel.core.data.TenderCorrectionWriter
import com.garnevel.core.model.DemoRosterRow
import com.garnevel.core.model.EMPTY_UUID
import com.garnevel.core.model.Receipt
import com.garnevel.core.model.TillTotals
import com.garnevel.core.model.Uuid7
import com.garnevel.core.posui.receipts.AppOrderReceipt
import com.garnevel.core.posui.receipts.AppOrderReceipts
import com.garnevel.core.posui.receipts.PastDayReceiptScope
import com.garnevel.core.posui.receipts.ReceiptDateFilter
import com.garnevel.core.posui.receipts.TenderCorrectionController
import com.garnevel.core.posui.receipts.cashierApprover
import com.garnevel.feature.refund.refundStatus
import com.garnevel.feature.till.TillPaymentTotals
import com.garnevel.retail.lite.di.AppContainer
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ReceiptListViewModel(
    private val container: AppContainer,
) {
    private val _state = MutableStateFlow(ReceiptListUiState())
    val state: StateFlow<ReceiptListUiState> = _state.asStateFlow()
    /**
     * Unfiltered receipts from the last completed loadFor; onSearch filters this list again rather
     * than reloading.
     */
    private var all: List<Receipt> = emptyList()

    /** The running [loadFor] load, replaced by the next one. */
    private var loadJob: Job? = null

    /**
     * Passes the container's roster supplier through unchanged, so the result may be null.
     */
    fun demoSupervisorRoster(): (suspend () -> List<DemoRosterRow>)? = container.demoSupervisorRoster()

    /** Tender correction flow for a selected receipt. */
    val correction: TenderCorrectionController =
        TenderCorrectionController(
            scope = container.scope,
            paymentTypes = { container.paymentTypeStore.active() },
            supervisorByPin = { pin ->
                container.employeeStore.findByPin(pin)?.takeIf { it.isSupervisor && !it.isDiscontinued }
            },
            persist = { receipt, result ->
                TenderCorrectionWriter(container.salesStore, container.outbox)
                    .apply(receipt, result, OffsetDateTime.now())
            },
            newId = Uuid7::next,
            onCorrected = {
                clearSelection()
                loadFor(_state.value.dateFilter)
                refreshTakings()
            },
            allowCashier = { container.settingStore.bool("pos.change-payment.allow-cashier") },
            cashierOnDuty = { cashierApprover(container.currentTill.cashierId, container.currentTill.cashier) },
        )

    /**
     * Unfiltered app orders from the last app-order load that was applied.
     */
    private var allAppOrders: List<AppOrderReceipt> = emptyList()
    /**
     * Each loadAppOrders call takes the next number, and only the newest number may write its
     * result. If loads 1 and 2 overlap and load 1 finishes last, load 1 is dropped.
     */
    private var appOrdersLoad = 0

    /** Tenant time zone for the receipt times. */
    val tenantZone: ZoneId
        get() = container.tenantZone()

    /** Loads receipts for the opening date filter of the current till. */
    fun onAppear() {
        // A till whose salesTillId equals EMPTY_UUID counts as no open till, so opened becomes
        // null.
        val till = container.currentTill.takeIf { it.salesTillId != EMPTY_UUID }
        val opened = till?.date
        // When the tenant zone is null, the system zone decides what today is.
        loadFor(PastDayReceiptScope.openingFilter(opened, LocalDate.now(container.tenantZone() ?: ZoneId.systemDefault())))
    }

    /** Ignored unless past-day lookup is allowed. */
    fun selectRange(range: ReceiptDateFilter) {
        if (!_state.value.allowPastDays) return
        loadFor(range)
    }

    /**
     * Earlier runs are not cancelled; the load counter alone decides which result is kept. Days
     * are fetched in order, and a null for any day abandons the whole run, leaving the previous
     * app orders in place.
     */
    private fun loadAppOrders(range: ReceiptDateFilter) {
        val source = container.appOrderReceipts
        val load = ++appOrdersLoad
        container.scope.launch {
            val today = LocalDate.now(container.tenantZone() ?: ZoneId.systemDefault())
            val span = range.resolve(today)
            // Stops without updating when any day yields no result.
            val orders =
                AppOrderReceipts.days(span.start, span.endInclusive)
                    .map { day -> source.receipts(day) ?: return@launch }
                    .flatten()
                    .distinctBy { it.orderId }
                    .sortedByDescending { it.at }
            // A newer load has started; its result replaces this one.
            if (load != appOrdersLoad) return@launch
            // The search filter uses the term current when the update runs, so a search typed
            // during the fetch still applies.
            allAppOrders = orders
            _state.update { current ->
                current.copy(appOrders = orders.filter { AppOrderReceipts.matches(it, current.searchTerm) })
            }
        }
    }

    /**
     * The selection and notice are cleared at once so a receipt from the old range is not shown
     * for the new one.
     */
    private fun loadFor(range: ReceiptDateFilter) {
        _state.update { it.copy(loading = true, selected = null, notice = "") }
        // Cancelling stops an older range from overwriting this one; the cancellation takes effect
        // at the next suspension point, such as withContext.
        loadJob?.cancel()
        loadJob = container.scope.launch {
            // Past-day access is read again on every load, so a changed setting takes effect on
            // the next load.
            val past = withContext(Dispatchers.IO) {
                container.allowsPastDayReceiptLookup()
            }
            val (receipts, statusById) = withContext(Dispatchers.IO) {
                val list =
                    if (past) {
                        val today = LocalDate.now(container.tenantZone() ?: ZoneId.systemDefault())
                        val span = range.resolve(today)
                        // The span bounds are passed as ISO dates; LocalDate.toString gives the
                        // yyyy-MM-dd form.
                        container.salesStore.receiptsBetween(span.start.toString(), span.endInclusive.toString())
                    } else {
                        container.salesStore.recentReceipts()
                    }
                val returnedAll = container.returnedReceiptStore.all()
                // Returns are grouped by receiptId so each receipt's status sees only its own
                // returns; a receipt with no returns gets an empty list.
                val byReceipt = returnedAll.groupBy { it.receiptId }
                val statuses =
                    list.associate { r ->
                        r.receiptId to refundStatus(r, byReceipt[r.receiptId] ?: emptyList())
                    }
                list to statuses
            }
            all = receipts
            // The app-order load runs on its own. The update below filters the previous
            // allAppOrders, and the new result replaces them when its load finishes.
            loadAppOrders(range)
            _state.update {
                it.copy(
                    loading = false,
                    receipts = filter(receipts, it.searchTerm, past, range),
                    refunds = statusById,
                    allowPastDays = past,
                    presets = PastDayReceiptScope.presets(past),
                    dateFilter = range,
                    appOrders = allAppOrders.filter { order -> AppOrderReceipts.matches(order, it.searchTerm) },
                )
            }
            // Refund requests are fetched only after the list is published, so the list does not
            // wait on them.
            refreshRefundRequests()
        }
    }

    /** Refreshes the open refund requests keyed by receipt. */
    private suspend fun refreshRefundRequests() {
        val byReceipt = container.refundApproval.openByReceipt()
        _state.update { it.copy(refundRequests = byReceipt) }
    }

    /** Recomputes the opened till's payment totals. */
    fun refreshTakings() {
        // Any exception escaping readTakings yields empty TillTotals instead of failing the
        // coroutine.
        container.scope.launch {
            val totals =
                withContext(Dispatchers.IO) {
                    runCatching { readTakings() }.getOrDefault(TillTotals())
                }
            _state.update { it.copy(takings = totals) }
        }
    }

    /**
     * Each store read is wrapped on its own, so one failure drops only its own part. For example,
     * a ticket whose payments fail adds no payments, but its line items still count.
     */
    private fun readTakings(): TillTotals {
        val till = container.currentTill
        // With no open till, the totals are empty.
        if (till.salesTillId == EMPTY_UUID) return TillTotals()
        val tickets = runCatching { container.salesStore.ticketsByTill(till.salesTillId) }.getOrDefault(emptyList())
        val payments = tickets.flatMap { t -> runCatching { container.salesStore.paymentsByTicket(t.ticketId) }.getOrDefault(emptyList()) }
        val lineItems = tickets.flatMap { t -> runCatching { container.salesStore.lineItemsByTicket(t.ticketId) }.getOrDefault(emptyList()) }
        // Only returns booked against the opened till count.
        val returned = runCatching { container.returnedReceiptStore.all() }.getOrDefault(emptyList())
            .filter { it.returnedTillId == till.salesTillId }
        val active = runCatching { container.paymentTypeStore.active() }.getOrDefault(emptyList())
        return TillPaymentTotals.of(payments, returned, active, lineItems)
    }

    /**
     * Recomputes both lists from the cached data, so searching never hits the stores.
     */
    fun onSearch(term: String) =
        _state.update {
            it.copy(
                searchTerm = term,
                receipts = filter(all, term, it.allowPastDays, it.dateFilter),
                appOrders = allAppOrders.filter { order -> AppOrderReceipts.matches(order, term) },
            )
        }

    /**
     * Clearing the notice keeps a reprint message from the previous receipt off the new selection.
     */
    fun select(receipt: Receipt) = _state.update { it.copy(selected = receipt, notice = "") }

    fun clearSelection() = _state.update { it.copy(selected = null, notice = "") }

    /** Reprints the selected receipt. */
    fun reprint() {
        // The receipt is captured now, so changing the selection mid-reprint does not change what
        // prints.
        val receipt = _state.value.selected ?: return
        // The reprinting flag ignores repeated taps while a reprint is in flight.
        if (_state.value.reprinting) return
        _state.update { it.copy(reprinting = true, notice = "") }
        container.scope.launch {
            val result =
                withContext(Dispatchers.IO) {
                    runCatching { container.reprintReceipt(receipt) }
                }
            // A true result means the receipt was printed and false means it was rendered with no
            // printer; an exception shows its message.
            val message =
                result.fold(
                    { printed ->
                        if (printed) "Sent to printer" else "Rendered — no printer connected"
                    },
                    { "Reprint failed: ${it.message}" },
                )
            _state.update { it.copy(reprinting = false, notice = message) }
        }
    }

    /**
     * Applies the date and till scoping rules first, then the text match on what remains.
     */
    private fun filter(
        list: List<Receipt>,
        term: String,
        allowPastDays: Boolean,
        range: ReceiptDateFilter,
    ): List<Receipt> {
        val scoped =
            PastDayReceiptScope.visible(
                loaded = list,
                allowPastDays = allowPastDays,
                currentTillId = container.currentTill.salesTillId,
                filter = range,
                today = LocalDate.now(container.tenantZone() ?: ZoneId.systemDefault()),
            )
        // A term of only whitespace counts as empty and returns the scoped list unchanged. " 0042
        // " becomes "0042" and matches receipt no "R-0042".
        val t = term.trim()
        if (t.isEmpty()) return scoped
        // A null cashier is treated as an empty string, so such a receipt matches only on its
        // number or customer name.
        return scoped.filter { r ->
            r.no.contains(t, ignoreCase = true) ||
                r.customerName.contains(t, ignoreCase = true) ||
                (r.cashier ?: "").contains(t, ignoreCase = true)
        }
    }
}
