package com.garnevel.qsr.lite.ui.receipts

import com.garnevel.core.model.Receipt
import java.util.UUID
import com.garnevel.core.data.TenderCorrectionWriter
import com.garnevel.core.model.DemoRosterRow
import com.garnevel.core.model.EMPTY_UUID
import com.garnevel.core.model.TillTotals
import com.garnevel.core.model.Uuid7
import com.garnevel.core.posui.receipts.AppOrderReceipt
import com.garnevel.core.posui.receipts.AppOrderReceipts
import com.garnevel.core.posui.receipts.AppOrderSessionTotals
import com.garnevel.core.posui.receipts.PastDayReceiptScope
import com.garnevel.core.posui.receipts.ReceiptDateFilter
import com.garnevel.core.posui.receipts.TenderCorrectionController
import com.garnevel.core.posui.receipts.cashierApprover
import com.garnevel.feature.refund.refundStatus
import com.garnevel.feature.till.TillPaymentTotals
import com.garnevel.qsr.lite.di.AppContainer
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

/**
 * The queue number shown for a receipt: the call number looked up by its ticket id, or `null`
 * when there is none or it is blank.
 */
fun receiptQueueNumber(receipt: Receipt, callNoOf: (UUID) -> String?): String? =
    callNoOf(receipt.ticketId)?.takeIf { it.isNotBlank() }

/** Backs the Receipts list screen — search, reprint the selected receipt, and a tender correction flow. */
class ReceiptListViewModel(private val container: AppContainer) {

    private val _state = MutableStateFlow(ReceiptListUiState())
    val state: StateFlow<ReceiptListUiState> = _state.asStateFlow()

    /**
     * Kept so that searching can re-filter without another store read.
     */
    private var all: List<Receipt> = emptyList()

    /** The running [loadFor] load, replaced by the next one. */
    private var loadJob: Job? = null

    private var allAppOrders: List<AppOrderReceipt> = emptyList()
    private var appOrdersLoad = 0

    /** Demo-login quick-pick roster for the approval-gated Change Payment dialog
     *  ([AppContainer.demoSupervisorRoster]). */
    fun demoSupervisorRoster(): (suspend () -> List<DemoRosterRow>)? = container.demoSupervisorRoster()

    /** The outlet's zone, or null when none is set. */
    val tenantZone: ZoneId? get() = container.tenantZone()

    /** Forgotten-receipt tender correction — flow + prompt state (owns its scope). */
    val correction: TenderCorrectionController = TenderCorrectionController(
        scope = container.scope,
        paymentTypes = { container.paymentTypeStore.active() },
        supervisorByPin = { pin -> container.employeeStore.findByPin(pin)?.takeIf { it.isSupervisor && !it.isDiscontinued } },
        persist = { receipt, result ->
            TenderCorrectionWriter(container.salesStore, container.outbox)
                .apply(receipt, result, OffsetDateTime.now())
        },
        newId = { Uuid7.next() },
        // After a commit: clear the selection, reload the list and refresh takings.
        onCorrected = {
            clearSelection()
            loadFor(_state.value.dateFilter)
            refreshTakings()
        },
        // Cashier gate: the allow-cashier setting, with the till's cashier as approver.
        allowCashier = {
            container.settingStore.bool("pos.change-payment.allow-cashier")
        },
        cashierOnDuty = {
            cashierApprover(
                container.currentTill.cashierId,
                container.currentTill.cashier,
            )
        },
    )

    /** Loads the receipts for the default lookback window. */
    fun onAppear() = loadFor(ReceiptDateFilter())

    /** Switches the lookback window. No-op while past-day browsing is not permitted.
     *  Reloads the list for the new window. */
    fun selectRange(range: ReceiptDateFilter) {
        if (!_state.value.allowPastDays) return
        loadFor(range)
    }

    private fun loadFor(range: ReceiptDateFilter) {
        // Starting a load drops the selection and any reprint message, so neither refers to a
        // receipt from the old list.
        _state.update { it.copy(loading = true, selected = null, notice = "") }
        loadJob?.cancel()
        loadJob = container.scope.launch {
            // Gate read off the main thread.
            val allowPastDays = withContext(Dispatchers.IO) { container.allowsPastDayReceiptLookup() }
            // Store reads hit disk; keep them off the main thread.
            val (receipts, lookups) = withContext(Dispatchers.IO) {
                // Past-day permitted: resolve [range] against the outlet's local day and
                // load the bounded window. Otherwise the recent-receipts load.
                val loaded = if (allowPastDays) {
                    // Without an outlet zone, "today" falls back to the device's zone.
                    val today = LocalDate.now(container.tenantZone() ?: ZoneId.systemDefault())
                    val bounds = range.resolve(today)
                    // The bounds are passed as ISO dates (yyyy-MM-dd).
                    container.salesStore.receiptsBetween(bounds.start.toString(), bounds.endInclusive.toString())
                } else {
                    container.salesStore.recentReceipts()
                }
                // Receipts without a queue number are left out of the map.
                val queues = loaded.mapNotNull { r ->
                    receiptQueueNumber(r, container.salesStore::callNoOfTicket)?.let { r.receiptId to it }
                }.toMap()
                // Refund status per receipt, from the returns recorded against it.
                val returns = container.returnedReceiptStore.all().groupBy { it.receiptId }
                // Every loaded receipt gets a status, including receipts with no returns recorded.
                val refunds = loaded.associate { r ->
                    r.receiptId to refundStatus(r, returns[r.receiptId] ?: emptyList())
                }
                loaded to (queues to refunds)
            }
            val (queues, refunds) = lookups
            all = receipts
            // This runs in its own coroutine, so the update below filters whatever app orders are
            // already cached, possibly from the previous range, until this load replaces them.
            loadAppOrders(range)
            // Apply the date lookback to the list before the search filter.
            _state.update {
                it.copy(
                    loading = false,
                    receipts = filter(receipts, it.searchTerm, allowPastDays, range),
                    tableNumbers = queues,
                    refunds = refunds,
                    allowPastDays = allowPastDays,
                    presets = PastDayReceiptScope.presets(allowPastDays),
                    dateFilter = range,
                    appOrders = allAppOrders.filter { receipt -> AppOrderReceipts.matches(receipt, it.searchTerm) },
                )
            }
        }
    }

    /** Loads the app-order receipts for each day in [range], one per order, newest first.
     *  Stops without updating when a day cannot be read. */
    private fun loadAppOrders(range: ReceiptDateFilter) {
        val source = container.appOrderReceipts
        val load = ++appOrdersLoad
        container.scope.launch {
            val today = LocalDate.now(container.tenantZone() ?: ZoneId.systemDefault())
            val bounds = range.resolve(today)
            val loaded = AppOrderReceipts.days(bounds.start, bounds.endInclusive)
                .flatMap { source.receipts(it) ?: return@launch }
                .distinctBy { it.orderId }
                .sortedByDescending { it.at }
            // A newer load has started; its result replaces this one.
            if (load != appOrdersLoad) return@launch
            allAppOrders = loaded
            // The search term is read inside the update, so a search typed while loading still
            // applies to the new list.
            _state.update { it.copy(appOrders = loaded.filter { r -> AppOrderReceipts.matches(r, it.searchTerm) }) }
        }
    }

    fun refreshTakings() {
        container.scope.launch {
            // Don't let a read failure permanently wedge the panel; fall back to empty.
            val t = withContext(Dispatchers.IO) {
                runCatching { readTakings() }
                    .getOrElse { TillTotals() }
            }
            _state.update { it.copy(takings = t) }
        }
    }

    /** This (current) till's takings, derived from the local stores. Returns an
     *  empty summary when no till is open. */
    private suspend fun readTakings(): TillTotals {
        val till = container.currentTill
        val tillId = till.salesTillId
        // The empty id means no till is open.
        if (tillId == EMPTY_UUID) return TillTotals()
        // Each store read falls back to empty on its own, so one failing read drops only its share
        // of the totals, not the whole summary.
        val tickets = runCatching { container.salesStore.ticketsByTill(tillId) }.getOrDefault(emptyList())
        // A ticket whose payments cannot be read adds no payments, but its line items are still
        // counted.
        val payments = tickets.flatMap { runCatching { container.salesStore.paymentsByTicket(it.ticketId) }.getOrDefault(emptyList()) }
        val lineItems = tickets.flatMap { runCatching { container.salesStore.lineItemsByTicket(it.ticketId) }.getOrDefault(emptyList()) }
        // Only returns recorded against this till count against its takings.
        val returned = runCatching { container.returnedReceiptStore.all() }
            .getOrDefault(emptyList())
            .filter { it.returnedTillId == tillId }
        val activeTenders = runCatching { container.paymentTypeStore.active() }.getOrDefault(emptyList())
        val base = TillPaymentTotals.of(payments, returned, activeTenders, lineItems)
        // Add the app-order cash recorded as this till's cash movements.
        val movements = runCatching { container.cashMovementStore.forTill(tillId) }
            .getOrDefault(emptyList())
        val totals = TillPaymentTotals.withAppOrderCash(base, movements, tillId)
        // App orders handed off in this till's session: read their receipts for every
        // day from today back to the till's date.
        val appSession = container.appOrderSession
        val legsPresent = appSession.orders(tillId)
        // With no app-order legs in this session, the day-by-day receipt reads are skipped.
        if (legsPresent.isEmpty()) return totals
        val today = LocalDate.now(container.tenantZone() ?: ZoneId.systemDefault())
        val all = ArrayList<AppOrderReceipt>()
        // Walks backwards from today to the till's date, both included. For example, today the
        // 12th and a till dated the 10th reads the 12th, 11th and 10th.
        for (day in generateSequence(today) { it.minusDays(1) }.takeWhile { !it.isBefore(till.date) }) {
            all.addAll(container.appOrderReceipts.receipts(day) ?: emptyList())
        }
        return AppOrderSessionTotals.add(totals, all, legsPresent)
    }

    /**
     * Re-filters the cached lists only. The date window and the past-day gate stay as last loaded.
     */
    fun onSearch(term: String) = _state.update {
        it.copy(
            searchTerm = term,
            receipts = filter(all, term, it.allowPastDays, it.dateFilter),
            appOrders = allAppOrders.filter { receipt -> AppOrderReceipts.matches(receipt, term) },
        )
    }

    fun select(receipt: Receipt) = _state.update { it.copy(selected = receipt, notice = "") }

    fun clearSelection() = _state.update { it.copy(selected = null, notice = "") }

    /** Reprints the selected receipt via the shared receipt printer. */
    fun reprint() {
        val target = _state.value.selected ?: return
        // Ignores repeat taps while a reprint is in flight.
        if (_state.value.reprinting) return
        _state.update { it.copy(reprinting = true, notice = "") }
        container.scope.launch {
            val outcome = withContext(Dispatchers.IO) {
                runCatching { container.reprintReceipt(target) }
            }
            // The result field also carries success text. A false result means the receipt was
            // rendered without a connected printer.
            val error = outcome.fold(
                onSuccess = { sent -> if (sent) "Sent to printer" else "Rendered — no printer connected" },
                onFailure = { "Reprint failed: ${it.message}" },
            )
            _state.update { it.copy(reprinting = false, notice = error) }
        }
    }

    private fun filter(
        source: List<Receipt>,
        term: String,
        allowPastDays: Boolean,
        range: ReceiptDateFilter,
    ): List<Receipt> {
        // Always till-scope before the search term.
        val salesTillId = container.currentTill.salesTillId
        val today = LocalDate.now(container.tenantZone() ?: ZoneId.systemDefault())
        val scoped = PastDayReceiptScope.visible(source, allowPastDays, salesTillId, range, today)
        // The term is trimmed, and a blank term returns the scoped list unfiltered.
        val query = term.trim()
        if (query.isEmpty()) return scoped
        return scoped.filter {
            // The match is case-insensitive on receipt number, customer name or cashier. A receipt
            // with no cashier can match only on the first two.
            it.no.contains(query, ignoreCase = true) ||
                it.customerName.contains(query, ignoreCase = true) ||
                (it.cashier ?: "").contains(query, ignoreCase = true)
        }
    }
}
