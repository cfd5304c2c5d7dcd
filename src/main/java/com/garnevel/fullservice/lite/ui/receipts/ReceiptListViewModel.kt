package com.garnevel.fullservice.lite.ui.receipts

import com.garnevel.core.data.TenderCorrectionWriter
import com.garnevel.core.model.DemoRosterRow
import com.garnevel.core.model.EMPTY_UUID
import com.garnevel.core.model.Receipt
import com.garnevel.core.model.Ticket
import com.garnevel.core.model.TillTotals
import com.garnevel.core.model.Uuid7
import com.garnevel.core.posui.receipts.AppOrderReceipt
import com.garnevel.core.posui.receipts.AppOrderReceipts
import com.garnevel.core.posui.receipts.AppOrderSessionTotals
import com.garnevel.core.posui.receipts.PastDayReceiptScope
import com.garnevel.core.posui.receipts.ReceiptDateFilter
import com.garnevel.core.posui.receipts.TenderCorrectionController
import com.garnevel.core.posui.receipts.cashierApprover
import com.garnevel.feature.checkout.TableOrders
import com.garnevel.feature.refund.refundStatus
import com.garnevel.feature.till.TillPaymentTotals
import com.garnevel.fullservice.lite.di.AppContainer
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Resolve the table label for [receipt] from the `reference` of the ticket
 * that produced it (see [TableOrders.tableNoOf]).
 */
fun receiptTableNumber(receipt: Receipt, findTicket: (UUID) -> Ticket?): String? =
    findTicket(receipt.ticketId)?.reference?.let(TableOrders::tableNoOf)

/**
 * Receipt list with search by receipt no / customer / cashier, date ranges,
 * reprint, live takings totals and tender correction.
 */
class ReceiptListViewModel(private val container: AppContainer) {

    private val _state = MutableStateFlow(ReceiptListUiState())
    val state: StateFlow<ReceiptListUiState> = _state.asStateFlow()

    private var all: List<Receipt> = emptyList()

    /** The running [loadFor] load, replaced by the next one. */
    private var loadJob: Job? = null

    /** Unfiltered app-order rows; `_state.appOrders` is the search-filtered slice of
     *  this. Refetched by [loadAppOrders] on every date-range load. */
    private var allAppOrders: List<AppOrderReceipt> = emptyList()
    private var appOrdersLoad = 0

    /** Demo supervisor roster. */
    fun demoSupervisorRoster(): (suspend () -> List<DemoRosterRow>)? = container.demoSupervisorRoster()

    /** The tenant's configured zone, or `null` for the device zone. */
    val tenantZone: ZoneId?
        get() = container.tenantZone()

    /** State and orchestration for the change-payment-type flow. */
    val correction: TenderCorrectionController = TenderCorrectionController(
        scope = container.scope,
        paymentTypes = { container.paymentTypeStore.active() },
        supervisorByPin = { pin ->
            container.employeeStore.findByPin(pin)?.takeIf { it.isSupervisor && !it.isDiscontinued }
        },
        persist = { receipt, result ->
            TenderCorrectionWriter(container.salesStore, container.outbox)
                .apply(receipt, result, OffsetDateTime.now())
        },
        newId = { Uuid7.next() },
        onCorrected = { clearSelection(); loadFor(_state.value.dateFilter); refreshTakings() },
        // Cashier Change-Payment gate; the approver is the current till's cashier.
        allowCashier = { container.settingStore.bool("pos.change-payment.allow-cashier") },
        cashierOnDuty = {
            val t = container.currentTill
            cashierApprover(t.cashierId, t.cashier)
        },
    )

    /** Load today's receipts for the active till. */
    fun onAppear() {
        val t = container.currentTill
        // No session → no till date.
        val tillDate = if (t.salesTillId == EMPTY_UUID) null else t.date
        // "Today" in the tenant's configured zone, else the device zone.
        val today = LocalDate.now(container.tenantZone() ?: ZoneId.systemDefault())
        // A null till date (no session) is passed through to openingFilter.
        loadFor(PastDayReceiptScope.openingFilter(tillDate, today))
    }

    /**
     * Select a date-range filter. Ignored when past-day lookup is not allowed;
     * otherwise reloads the receipts for the range.
     */
    fun selectRange(range: ReceiptDateFilter) {
        // Uses the flag from the last completed load; while it is false, past-day ranges cannot be
        // chosen.
        if (!_state.value.allowPastDays) return
        loadFor(range)
    }

    /** Refetch [allAppOrders] for the range and re-apply the current search. */
    private fun loadAppOrders(range: ReceiptDateFilter) {
        val store = container.appOrderReceipts
        val load = ++appOrdersLoad
        container.scope.launch {
            val today = LocalDate.now(container.tenantZone() ?: ZoneId.systemDefault())
            val resolved = range.resolve(today)
            val days = AppOrderReceipts.days(resolved.start, resolved.endInclusive)
            // A day without data aborts the whole refresh.
            val fetched = days.flatMap { store.receipts(it) ?: return@launch }
            // When one order appears on several days, the copy from the earliest-listed day is
            // kept. The list is then ordered newest first.
            val orders = fetched.distinctBy { it.orderId }.sortedByDescending { it.at }
            // A newer load has started; its result replaces this one.
            if (load != appOrdersLoad) return@launch
            allAppOrders = orders
            _state.update { s ->
                s.copy(appOrders = orders.filter { AppOrderReceipts.matches(it, s.searchTerm) })
            }
        }
    }

    /**
     * Shows the loading state, fetches the receipts for [range] — by date when past-day
     * lookup is allowed, else the recent set — with their table numbers and refund
     * statuses on the IO dispatcher, then re-applies the active [filter].
     */
    private fun loadFor(range: ReceiptDateFilter) {
        // Clears the selection and any reprint message, since the selected receipt may not be in
        // the new range.
        _state.update { it.copy(loading = true, selected = null, notice = "") }
        loadJob?.cancel()
        loadJob = container.scope.launch {
            // Re-read on every load, so a change to past-day lookup takes effect on the next load
            // without recreating the view model.
            val allowPast = withContext(Dispatchers.IO) { container.allowsPastDayReceiptLookup() }
            val (receipts, lookups) = withContext(Dispatchers.IO) {
                val list = if (allowPast) {
                    // Resolve the range against today's date, then query by date string.
                    val today = LocalDate.now(container.tenantZone() ?: ZoneId.systemDefault())
                    val resolved = range.resolve(today)
                    container.salesStore.receiptsBetween(resolved.start.toString(), resolved.endInclusive.toString())
                } else {
                    container.salesStore.recentReceipts()
                }

                // Only receipts that have a table number get an entry; the rest have no key in the
                // map.
                val tableNumbers = list.mapNotNull { r ->
                    receiptTableNumber(r, container.salesStore::ticket)?.let { r.receiptId to it }
                }.toMap()
                // One query for the whole list, grouped per receipt.
                val returnedByReceiptId = container.returnedReceiptStore.all().groupBy { it.receiptId }
                // Receipts with no returns get refundStatus over an empty list.
                val refundStatuses = list.associate { it.receiptId to refundStatus(it, returnedByReceiptId[it.receiptId].orEmpty()) }
                list to (tableNumbers to refundStatuses)
            }
            val (tableNumbers, refundStatuses) = lookups
            all = receipts
            // This launches a separate fetch, so the app-order rows set below come from whatever
            // allAppOrders held before, usually the previous range. loadAppOrders replaces them
            // when its own fetch completes.
            loadAppOrders(range)
            _state.update { s ->
                s.copy(
                    loading = false,
                    receipts = filter(receipts, s.searchTerm, allowPast, range),
                    tableNumbers = tableNumbers,
                    refunds = refundStatuses,
                    allowPastDays = allowPast,
                    presets = PastDayReceiptScope.presets(allowPast),
                    dateFilter = range,
                    appOrders = allAppOrders.filter { AppOrderReceipts.matches(it, s.searchTerm) },
                )
            }
        }
    }

    /** Recompute the live takings for the active till; any failure shows empty totals. */
    fun refreshTakings() {
        container.scope.launch {
            // Each store read in readTakings has its own fallback, so one failing store only drops
            // its part of the totals. The app-order session and app-order receipt reads have none,
            // so a throw there lands here and blanks all totals.
            val totals = withContext(Dispatchers.IO) { runCatching { readTakings() }.getOrElse { TillTotals() } }
            _state.update { it.copy(takings = totals) }
        }
    }

    /**
     * Live takings for the current till: its tickets' payments and line items, the
     * returned receipts of the till and the active tenders, plus app-order cash and the
     * open app-order session. No sales session → an empty [TillTotals].
     */
    private suspend fun readTakings(): TillTotals {
        val till = container.currentTill
        // Without a sales session there is no till to total, so the totals stay at their defaults.
        if (till.salesTillId == EMPTY_UUID) return TillTotals()
        val tickets = runCatching { container.salesStore.ticketsByTill(till.salesTillId) }.getOrDefault(emptyList())
        val payments = tickets.flatMap { runCatching { container.salesStore.paymentsByTicket(it.ticketId) }.getOrDefault(emptyList()) }
        val lineItems = tickets.flatMap { runCatching { container.salesStore.lineItemsByTicket(it.ticketId) }.getOrDefault(emptyList()) }
        val refunds = runCatching { container.returnedReceiptStore.all() }
            .getOrDefault(emptyList()).filter { it.returnedTillId == till.salesTillId }
        val tenders = runCatching { container.paymentTypeStore.active() }.getOrDefault(emptyList())
        val totals = TillPaymentTotals.of(payments, refunds, tenders, lineItems)
        // Fold in the till's app-order cash movements.
        val withAppOrderCash = TillPaymentTotals.withAppOrderCash(
            totals,
            runCatching { container.cashMovementStore.forTill(till.salesTillId) }.getOrDefault(emptyList()),
            till.salesTillId,
        )
        // Add the open app-order session on top; no open orders → done.
        val session = container.appOrderSession.orders(till.salesTillId)
        // This returns early so the receipt lookup below runs only when the session has orders.
        if (session.isEmpty()) return withAppOrderCash
        val today = LocalDate.now(container.tenantZone() ?: ZoneId.systemDefault())
        // App-order receipts from today back to the current till's date.
        val sessionReceipts = buildList<AppOrderReceipt> {
            // Walks backwards from today and includes the till's date. For example, today the 12th
            // and a till dated the 10th reads the 12th, 11th and 10th. A till dated after today
            // reads no days.
            for (day in generateSequence(today) { it.minusDays(1) }.takeWhile { !it.isBefore(till.date) }) {
                // A day without data counts as empty here, unlike loadAppOrders, which aborts on
                // it.
                addAll(container.appOrderReceipts.receipts(day) ?: emptyList())
            }
        }
        return AppOrderSessionTotals.add(withAppOrderCash, sessionReceipts, session)
    }

    /** Re-apply the client-side filter (receipt no / customer / cashier) on every keystroke
     *  — over the loaded [all] and [allAppOrders]. */
    fun onSearch(term: String) {
        // Uses the past-day flag and date filter from the last completed load, not a fresh read.
        _state.update {
            it.copy(
                searchTerm = term,
                receipts = filter(all, term, it.allowPastDays, it.dateFilter),
                appOrders = allAppOrders.filter { o -> AppOrderReceipts.matches(o, term) },
            )
        }
    }

    fun select(receipt: Receipt) = _state.update { it.copy(selected = receipt, notice = "") }
    fun clearSelection() = _state.update { it.copy(selected = null, notice = "") }

    /**
     * Reprint the selected receipt; the `message` tells the operator whether it was
     * sent to a printer, only rendered, or failed.
     */
    fun reprint() {
        val receipt = _state.value.selected ?: return
        // Ignores a second tap while a reprint is running. The flag is set before the coroutine
        // starts.
        if (_state.value.reprinting) return
        _state.update { it.copy(reprinting = true, notice = "") }
        container.scope.launch {
            val result = withContext(Dispatchers.IO) { runCatching { container.reprintReceipt(receipt) } }
            // true means a printer received the job; false means the receipt was only rendered.
            val message = result.fold(
                onSuccess = { if (it) "Sent to printer" else "Rendered — no printer connected" },
                onFailure = { "Reprint failed: ${it.message}" },
            )
            _state.update { it.copy(reprinting = false, notice = message) }
        }
    }

    /**
     * Narrows [list] to what [PastDayReceiptScope.visible] shows for the current till
     * and date filter, then by the search term (receipt no / customer / cashier).
     */
    private fun filter(list: List<Receipt>, term: String, allowPastDays: Boolean, filter: ReceiptDateFilter): List<Receipt> {
        val today = LocalDate.now(container.tenantZone() ?: ZoneId.systemDefault())

        val byScope = PastDayReceiptScope.visible(
            loaded = list,
            allowPastDays = allowPastDays,
            currentTillId = container.currentTill.salesTillId,
            filter = filter,
            today = today,
        )
        // A blank or whitespace-only term skips text matching and returns the scope-filtered list.
        val q = term.trim()
        if (q.isEmpty()) return byScope
        // A null cashier counts as empty text, so only the receipt no or customer can match it.
        return byScope.filter { r ->
            r.no.contains(q, ignoreCase = true) ||
                r.customerName.contains(q, ignoreCase = true) ||
                (r.cashier ?: "").contains(q, ignoreCase = true)
        }
    }

}
