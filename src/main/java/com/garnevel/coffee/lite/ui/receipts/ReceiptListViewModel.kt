package com.garnevel.coffee.lite.ui.receipts

import com.garnevel.coffee.lite.di.AppContainer
import com.garnevel.core.data.TenderCorrectionWriter
import com.garnevel.core.model.DemoRosterRow
import com.garnevel.core.model.EMPTY_UUID
import com.garnevel.core.model.Receipt
import com.garnevel.core.model.ReturnedReceipt
import com.garnevel.core.model.TillTotals
import com.garnevel.core.model.Uuid7
import com.garnevel.core.posui.receipts.AppOrderReceipt
import com.garnevel.core.posui.receipts.PastDayReceiptScope
import com.garnevel.core.posui.receipts.ReceiptDateFilter
import com.garnevel.core.posui.receipts.TenderCorrectionController
import com.garnevel.core.posui.receipts.cashierApprover
import com.garnevel.feature.refund.refundStatus
import java.time.OffsetDateTime
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Drives the Receipts screen: loads receipts for a date range (limited to the current till unless
 * past-day lookup is allowed), exposes search + selection + reprint, the change-of-payment
 * correction flow, the current till's takings, and a separate list of app-order receipts
 * ([AppOrderReceipt]).
 *
 * All state is read off the injected [AppContainer]; store reads run on [Dispatchers.IO].
 */
class ReceiptListViewModel(private val container: AppContainer) {

    private val _state = MutableStateFlow(ReceiptListUiState())
    val state: StateFlow<ReceiptListUiState> = _state.asStateFlow()

    /**
     * Unfiltered result of the last load; onSearch re-filters it without going back to the store.
     */
    private var all: List<Receipt> = emptyList()

    /** The running [loadFor] load, replaced by the next one. */
    private var loadJob: Job? = null

    /** Change-of-payment (tender correction) flow for a receipt. */
    val correction = TenderCorrectionController(
        scope = container.scope,
        paymentTypes = { container.paymentTypeStore.active() },
        supervisorByPin = { pin -> container.employeeStore.findByPin(pin)?.takeIf { it.isSupervisor && !it.isDiscontinued } },
        persist = { receipt, result -> TenderCorrectionWriter(container.salesStore, container.outbox).apply(receipt, result, OffsetDateTime.now()) },
        newId = { Uuid7.next() },
        onCorrected = { clearSelection(); loadFor(_state.value.dateFilter); refreshTakings() },
        allowCashier = { container.settingStore.bool("pos.change-payment.allow-cashier") },
        cashierOnDuty = { cashierApprover(container.currentTill.cashierId, container.currentTill.cashier) },
    )

    private var allAppOrders: List<AppOrderReceipt> = emptyList()
    private var appOrdersLoad = 0

    // Demo supervisor roster for the change-of-payment flow, as provided by the container.
    fun demoSupervisorRoster(): (suspend () -> List<DemoRosterRow>)? =
        container.demoSupervisorRoster()

    /** Tenant time zone; "today" in the receipt history is taken in this zone when it is set. */
    val tenantZone get() = container.tenantZone()

    fun onAppear() {
        // No open till → no till date for the opening filter.
        val till = container.currentTill.takeIf { it.salesTillId != EMPTY_UUID }
        // With no open till the opening filter gets a null till date. Today is taken in the tenant
        // zone, or the device zone when none is set.
        loadFor(PastDayReceiptScope.openingFilter(till?.date, java.time.LocalDate.now(tenantZone ?: java.time.ZoneId.systemDefault())))
    }

    /** User picked a new date range. Only honored when past-day lookup is on. */
    fun selectRange(range: ReceiptDateFilter) {
        if (!_state.value.allowPastDays) return
        loadFor(range)
    }

    /** Loads the app-order receipts for the days of [range]; stops without updating if a day can't be read. */
    private fun loadAppOrders(range: ReceiptDateFilter) {
        val store = container.appOrderReceipts
        val load = ++appOrdersLoad
        container.scope.launch {
            val tenantDay = java.time.LocalDate.now(tenantZone ?: java.time.ZoneId.systemDefault())
            val resolved = range.resolve(tenantDay)
            // If any single day's read returns null, the whole coroutine returns here, so neither
            // allAppOrders nor the state changes and the previous list stays shown. distinctBy
            // keeps the first copy of an order listed under several days.
            val loaded = com.garnevel.core.posui.receipts.AppOrderReceipts.days(resolved.start, resolved.endInclusive)
                .map { day -> store.receipts(day) ?: return@launch }
                .flatten()
                .distinctBy { it.orderId }
                .sortedByDescending { it.at }
            // A newer load has started; its result replaces this one.
            if (load != appOrdersLoad) return@launch
            allAppOrders = loaded
            // Re-read the CURRENT search + assign atomically: a concurrent onSearch must not
            // be reverted to an unfiltered list by this IO round trip.
            _state.update { cur -> cur.copy(appOrders = loaded.filter { com.garnevel.core.posui.receipts.AppOrderReceipts.matches(it, cur.searchTerm) }) }
        }
    }

    private fun loadFor(range: ReceiptDateFilter) {
        // A new load drops the selection and any reprint message, so neither can refer to the
        // previous list.
        _state.update { it.copy(loading = true, selected = null, notice = "") }
        loadJob?.cancel()
        loadJob = container.scope.launch {
            // Re-read on every load, so allowPastDays in the state follows the latest setting.
            val allow = withContext(Dispatchers.IO) { container.allowsPastDayReceiptLookup() }
            val (list, refundStatuses) = withContext(Dispatchers.IO) {
                val receipts =
                    if (allow) {
                        val today = java.time.LocalDate.now(tenantZone ?: java.time.ZoneId.systemDefault())
                        val resolved = range.resolve(today)
                        container.salesStore.receiptsBetween(
                            (resolved.start).toString(),
                            resolved.endInclusive.toString(),
                        )
                    } else {
                        // Without past-day lookup the range is not used for the store read, but it
                        // is still passed to filter and stored as dateFilter.
                        container.salesStore.recentReceipts()
                    }
                // Groups returns by original receipt. A receipt with no returns gets an empty
                // list, and refundStatus still runs for it.
                val returnedById = HashMap<UUID, MutableList<ReturnedReceipt>>()
                container.returnedReceiptStore.all().forEach { returnedById.getOrPut(it.receiptId) { mutableListOf() }.add(it) }
                Pair(receipts, receipts.associate { r -> r.receiptId to refundStatus(r, returnedById[r.receiptId].orEmpty()) })
            }
            all = list
            // Runs as its own coroutine, so the appOrders set just below may still be the previous
            // load's list; the later update from loadAppOrders replaces it.
            loadAppOrders(range)
            // Atomic read-latest+assign: a search typed during this round trip must survive.
            _state.update { cur ->
                cur.copy(
                    loading = false,
                    receipts = filter(list, cur.searchTerm, allow, range),
                    refunds = refundStatuses,
                    allowPastDays = allow,
                    presets = PastDayReceiptScope.presets(allow),
                    dateFilter = range,
                    appOrders = allAppOrders.filter { com.garnevel.core.posui.receipts.AppOrderReceipts.matches(it, cur.searchTerm) },
                )
            }
        }
    }

    /** Recomputes the current till's takings on [Dispatchers.IO] and publishes them. */
    fun refreshTakings() {
        container.scope.launch {
            // Any exception from readTakings, including the uncaught appOrderSession lookup,
            // publishes empty totals instead of failing.
            val t = withContext(Dispatchers.IO) { runCatching { readTakings() }.getOrDefault(TillTotals()) }
            // Only the totals change here.
            _state.update { it.copy(takings = t) }
        }
    }

    /**
     * Takings of the current till: its payments, refunds, payment types, line items and cash
     * movements, plus the app orders of the till's session. Each store read falls back to an empty
     * list on failure; without an open till the totals are empty.
     */
    private suspend fun readTakings(): TillTotals {
        val till = container.currentTill
        if (till.salesTillId == EMPTY_UUID) return TillTotals()
        val tickets = runCatching { container.salesStore.ticketsByTill(till.salesTillId) }.getOrDefault(emptyList())
        // A failed read for one ticket drops only that ticket's payments, not the whole till.
        val payments = tickets.flatMap { t -> runCatching { container.salesStore.paymentsByTicket(t.ticketId) }.getOrDefault(emptyList()) }
        val lineItems = tickets.flatMap { t -> runCatching { container.salesStore.lineItemsByTicket(t.ticketId) }.getOrDefault(emptyList()) }
        // Refunds are matched by the till they were returned in, not the till of the original
        // sale.
        val returned = runCatching { container.returnedReceiptStore.all() }.getOrDefault(emptyList()).filter { it.returnedTillId == till.salesTillId }
        val types = runCatching { container.paymentTypeStore.active() }.getOrDefault(emptyList())
        val base = com.garnevel.feature.till.TillPaymentTotals.of(payments, returned, types, lineItems)
        // App-order cash recorded in the till's cash movements.
        val cash = com.garnevel.feature.till.TillPaymentTotals.withAppOrderCash(
            base,
            runCatching { container.cashMovementStore.forTill(till.salesTillId) }.getOrDefault(emptyList()),
            till.salesTillId,
        )
        // App orders of this till's session, looked up from today back to the till's date.
        val session = container.appOrderSession.orders(till.salesTillId)
        if (session.isEmpty()) return cash
        val tz = tenantZone ?: java.time.ZoneId.systemDefault()
        val today = java.time.LocalDate.now(tz)
        // Days from today back to the till's date, inclusive. For example, a till dated Monday
        // read on Wednesday gives [Wed, Tue, Mon]; a till date after today gives an empty list.
        val sinceDay = generateSequence(today) { it.minusDays(1) }
            .takeWhile { !it.isBefore(till.date) }
            .toList()
        // A day that can't be read counts as no orders here, unlike loadAppOrders, which abandons
        // the whole load.
        val windowOrders = sinceDay.flatMap { day -> container.appOrderReceipts.receipts(day) ?: emptyList() }
        return com.garnevel.core.posui.receipts.AppOrderSessionTotals.add(cash, windowOrders, session)
    }

    /**
     * Filters only the cached lists. The date filter and past-day flag come from the current
     * state, not from a new load.
     */
    fun onSearch(term: String) = _state.update { cur ->
        val receipts = filter(all, term, cur.allowPastDays, cur.dateFilter)
        val appOrders = allAppOrders.filter { com.garnevel.core.posui.receipts.AppOrderReceipts.matches(it, term) }
        cur.copy(searchTerm = term, receipts = receipts, appOrders = appOrders)
    }

    fun select(receipt: Receipt) = _state.update { it.copy(selected = receipt, notice = "") }

    fun clearSelection() = _state.update { it.copy(selected = null, notice = "") }

    fun reprint() {
        val sel = _state.value.selected ?: return
        // A second reprint while one is in flight is ignored, so one tap cannot send two print
        // jobs.
        if (_state.value.reprinting) return
        _state.update { it.copy(reprinting = true, notice = "") }
        container.scope.launch {
            val result = withContext(Dispatchers.IO) { runCatching { container.reprintReceipt(sel) } }
            // false from reprintReceipt means the receipt was rendered but no printer took it.
            val msg = result.fold(
                onSuccess = { printed -> if (printed) "Sent to printer" else "Rendered — no printer connected" },
                onFailure = { e -> "Reprint failed: ${e.message}" },
            )
            _state.update { it.copy(reprinting = false, notice = msg) }
        }
    }

    private fun filter(list: List<Receipt>, term: String, allowPastDays: Boolean, filter: ReceiptDateFilter): List<Receipt> =
        PastDayReceiptScope.visible(
            list,
            allowPastDays = allowPastDays,
            currentTillId = container.currentTill.salesTillId,
            filter = filter,
            today = java.time.LocalDate.now(container.tenantZone() ?: java.time.ZoneId.systemDefault()),
        ).let { visible ->
        val q = term.trim()
        // A blank or whitespace-only term shows everything visible. Otherwise the match is
        // case-insensitive on number, customer name or cashier, and a null cashier never matches.
        if (q.isEmpty()) visible else visible.filter { r ->
            r.no.contains(q, ignoreCase = true) ||
                r.customerName.contains(q, ignoreCase = true) ||
                (r.cashier ?: "").contains(q, ignoreCase = true)
        }
        }
}
