package com.garnevel.mixedrice.lite.ui.receipts

import com.garnevel.core.data.TenderCorrectionWriter
import com.garnevel.core.model.DemoRosterRow
import com.garnevel.core.model.EMPTY_UUID
import com.garnevel.core.model.Receipt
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
import com.garnevel.mixedrice.lite.di.AppContainer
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
 * The receipt list + detail. Whether past days can be browsed comes from the container; when
 * they can't, only recent receipts are loaded. Store access and the print run on IO.
 */
class ReceiptListViewModel(private val container: AppContainer) {

    private val _state = MutableStateFlow(ReceiptListUiState())
    val state: StateFlow<ReceiptListUiState> = _state.asStateFlow()

    /** Every loaded receipt — the master list; `state.receipts` is this filtered. */
    private var all: List<Receipt> = emptyList()

    /** The running [loadFor] load, replaced by the next one. */
    private var loadJob: Job? = null

    /** Tender correction for the selected receipt. */
    val correction: TenderCorrectionController

    /**
     * The refresh after a correction calls onAppear, which reloads with the opening filter and
     * discards any range the user picked.
     */
    init {
        // Approved by an active supervisor's PIN, or by the current till's cashier.
        correction = TenderCorrectionController(
            scope = container.scope,
            paymentTypes = { container.paymentTypeStore.active() },
            supervisorByPin = { pin ->
                container.employeeStore.findByPin(pin)?.takeIf { it.isSupervisor && !it.isDiscontinued }
            },
            persist = { bill, result ->
                TenderCorrectionWriter(
                    container.salesStore,
                    container.outbox,
                ).apply(bill, result, OffsetDateTime.now())
            },
            newId = Uuid7::next,
            onCorrected = {
                // After a correction: drop the selection, reload the list and the takings.
                clearSelection(); loadFor(_state.value.dateFilter); refreshTakings()
            },
            allowCashier = { container.settingStore.bool("pos.change-payment.allow-cashier") },
            cashierOnDuty = { cashierApprover(container.currentTill.cashierId, container.currentTill.cashier) },
        )
    }

    /** The container's demo supervisor roster. */
    fun demoSupervisorRoster(): (suspend () -> List<DemoRosterRow>)? = container.demoSupervisorRoster()

    fun onAppear() {
        // The open till's own date (none when no till is open), and today.
        val tillDate = container.currentTill.takeIf { it.salesTillId != EMPTY_UUID }?.date
        // Tenant zone with device-zone fallback; every "today" in this class uses the same rule so
        // window edges agree between loading and filtering.
        loadFor(PastDayReceiptScope.openingFilter(tillDate, LocalDate.now(container.tenantZone() ?: ZoneId.systemDefault())))
    }

    /** The tenant's time zone, if one is set. */
    val tenantZone: ZoneId? get() = container.tenantZone()

    /**
     * Load receipts for the given date window. Ignored while past days aren't allowed.
     */
    fun selectRange(range: ReceiptDateFilter) {
        if (!_state.value.allowPastDays) return
        loadFor(range)
    }

    // ── app-order virtual receipts ──

    /** All app-order receipts in the current window; refiltered on search. */
    private var allAppOrders: List<AppOrderReceipt> = emptyList()

    /** Counts app-order loads; only the most recently started one may publish. */
    private var appOrdersGeneration = 0

    private fun loadAppOrders(range: ReceiptDateFilter) {
        val source = container.appOrderReceipts
        val generation = ++appOrdersGeneration
        container.scope.launch {
            val today = LocalDate.now(container.tenantZone() ?: ZoneId.systemDefault())
            val days = range.resolve(today).let { AppOrderReceipts.days(it.start, it.endInclusive) }
            // A day that can't be read leaves the app-order list as it was.
            val loaded = days.map { source.receipts(it) ?: return@launch }.flatten()
            // An order read on more than one day is kept once, by its first occurrence, then
            // listed newest first.
            val merged = loaded.distinctBy { it.orderId }.sortedByDescending { it.at }
            // A newer window's load has started; this result is stale.
            if (generation != appOrdersGeneration) return@launch
            allAppOrders = merged
            // The search term is read at publish time, so a term typed while the days were loading
            // still applies.
            _state.update { st -> st.copy(appOrders = merged.filter { o -> AppOrderReceipts.matches(o, st.searchTerm) }) }
        }
    }

    // ── private ──

    private fun loadFor(range: ReceiptDateFilter) {
        // The selection is dropped so the detail never shows a receipt from the previous window
        // while the new one loads.
        _state.update { it.copy(loading = true, selected = null, notice = "") }
        loadJob?.cancel()
        loadJob = container.scope.launch {
            // Re-read on every load; selectRange gates on the value published by the last
            // completed load, not this one.
            val allowPastDays = withContext(Dispatchers.IO) { container.allowsPastDayReceiptLookup() }
            val (loaded, refunds) = withContext(Dispatchers.IO) {
                val list = if (allowPastDays) {
                    val today = LocalDate.now(container.tenantZone() ?: ZoneId.systemDefault())
                    val visible = range.resolve(today)
                    container.salesStore.receiptsBetween(visible.start.toString(), visible.endInclusive.toString())
                } else {
                    // past days not allowed → recent receipts only
                    container.salesStore.recentReceipts()
                }
                // Refund status per loaded receipt.
                val allReturns = container.returnedReceiptStore.all().groupBy { it.receiptId }
                // A receipt id listed twice keeps the status computed last.
                val statuses = list.associate { r ->
                    r.receiptId to refundStatus(r, allReturns[r.receiptId].orEmpty())
                }
                list to statuses
            }
            all = loaded
            // The app-order load runs in its own coroutine, so the update below may still see the
            // previous window's app orders until that load publishes.
            loadAppOrders(range)
            _state.update {
                it.copy(
                    loading = false,
                    allowPastDays = allowPastDays,
                    presets = PastDayReceiptScope.presets(allowPastDays),
                    dateFilter = range,
                    refunds = refunds,
                    receipts = filter(loaded, it.searchTerm, allowPastDays, range),
                    // Re-filter the app-order list too so an in-flight search survives a
                    // range change / refresh.
                    appOrders = allAppOrders.filter { o -> AppOrderReceipts.matches(o, it.searchTerm) },
                )
            }
        }
    }

    /**
     * Recompute the takings of the current till on IO and publish them; empty totals when
     * they can't be read.
     */
    fun refreshTakings() {
        container.scope.launch {
            // Any failure in the read publishes default totals instead of keeping the last ones.
            val takings = withContext(Dispatchers.IO) { runCatching { readTakings() }.getOrDefault(TillTotals()) }
            _state.update { it.copy(takings = takings) }
        }
    }

    private suspend fun readTakings(): TillTotals {
        val till = container.currentTill
        // With no open till, no store is read.
        if (till.salesTillId == EMPTY_UUID) return TillTotals()

        // Each read falls back to empty on its own, so one failing read gives partial totals
        // rather than none.
        val tickets = runCatching { container.salesStore.ticketsByTill(till.salesTillId) }.getOrDefault(emptyList())
        val payments =
            tickets.flatMap { runCatching { container.salesStore.paymentsByTicket(it.ticketId) }.getOrDefault(emptyList()) }

        // Line items of the till's tickets.
        val items = tickets.flatMap { runCatching { container.salesStore.lineItemsByTicket(it.ticketId) }.getOrDefault(emptyList()) }
        // Returns booked on this till.
        val returns = runCatching { container.returnedReceiptStore.all() }
            .getOrDefault(emptyList())
            .filter { it.returnedTillId == till.salesTillId }
        // Split the till's tenders by the active payment types.
        val types = runCatching { container.paymentTypeStore.active() }.getOrDefault(emptyList())
        val base = TillPaymentTotals.of(payments, returns, types, items)
        val movements = runCatching { container.cashMovementStore.forTill(till.salesTillId) }.getOrDefault(emptyList())
        val baseWithCash = TillPaymentTotals.withAppOrderCash(base, movements, till.salesTillId)
        // Add the app orders of this till's session, if any.
        val appSession = container.appOrderSession.orders(till.salesTillId)
        if (appSession.isEmpty()) return baseWithCash
        val today = LocalDate.now(container.tenantZone() ?: ZoneId.systemDefault())
        // Walk back from today to the till's date.
        val hourlyDate =
            generateSequence(today) { it.minusDays(1) }
                .takeWhile { !it.isBefore(till.date) }
        val hourly = ArrayList<AppOrderReceipt>()
        for (day in hourlyDate) {
            // An unreadable day adds nothing here and the walk goes on, unlike the list load,
            // which abandons the whole refresh.
            hourly.addAll(container.appOrderReceipts.receipts(day) ?: emptyList())
        }
        return AppOrderSessionTotals.add(baseWithCash, hourly, appSession)
    }

    /**
     * Refilters the loaded list in memory; the date window and past-day flag stay as last loaded.
     */
    fun onSearch(term: String) {
        _state.update {
            val allow = it.allowPastDays
            val cur = it.dateFilter
            // Refilter the app-order list on every keystroke too.
            it.copy(
                searchTerm = term,
                receipts = filter(all, term, allow, cur),
                appOrders = allAppOrders.filter { o -> AppOrderReceipts.matches(o, term) },
            )
        }
    }

    fun select(receipt: Receipt) = _state.update { it.copy(selected = receipt, notice = "") }
    fun clearSelection() = _state.update { it.copy(selected = null, notice = "") }

    /** Re-print the selected receipt on IO. */
    fun reprint() {
        val receipt = _state.value.selected ?: return
        // A second tap while a print is in flight does nothing.
        if (_state.value.reprinting) return
        _state.update { it.copy(reprinting = true, notice = "") }
        container.scope.launch {
            val msg = withContext(Dispatchers.IO) {
                // True means the job reached a printer; false means it was only rendered.
                runCatching { container.reprintReceipt(receipt) }
            }.fold(
                onSuccess = { if (it) "Sent to printer" else "Rendered — no printer connected" },
                onFailure = { "Reprint failed: ${it.message}" },
            )
            // Cleared on success and failure alike, so the button is never left disabled.
            _state.update { it.copy(reprinting = false, notice = msg) }
        }
    }

    /**
     * Narrow [all] to the receipts visible for the current till and date window, then match
     * [term] case-insensitively against number, customer and cashier.
     */
    private fun filter(
        all: List<Receipt>,
        term: String,
        allowPastDays: Boolean,
        filter: ReceiptDateFilter,
    ): List<Receipt> {
        val tillId = container.currentTill.salesTillId
        val today = LocalDate.now(container.tenantZone() ?: ZoneId.systemDefault())
        val onThisTill = PastDayReceiptScope.visible(
            all,
            allowPastDays,
            tillId,
            filter,
            today,
        )
        val q = term.trim()
        // A blank or whitespace-only term returns the till- and date-scoped list unchanged.
        if (q.isEmpty()) return onThisTill
        return onThisTill.filter {
            it.no.contains(q, ignoreCase = true) ||
                it.customerName.contains(q, ignoreCase = true) ||
                (it.cashier ?: "").contains(q, ignoreCase = true)
        }
    }

}
