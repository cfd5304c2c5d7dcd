package com.garnevel.feature.onlineorders

import com.garnevel.core.fnbui.KhaiCounterClient
import com.garnevel.core.fnbui.R as FnbR
import com.garnevel.core.fnbui.onlineprint.OnlineChitOutcome
import com.garnevel.core.fnbui.onlineprint.OnlinePrintLedger
import com.garnevel.core.fnbui.onlineprint.OnlinePrintSettings
import com.garnevel.core.hardware.PrintOutcome
import com.garnevel.core.model.KhaiAnswerTracker
import com.garnevel.core.model.KhaiSwap
import com.garnevel.core.model.OrderRejectReason
import com.garnevel.core.model.OrderRequest
import com.garnevel.core.model.OrderRequestStatus
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext

/**
 * The online-orders desk's view model: a polled same-day queue, slip and kitchen-chit printing with
 * their failures and notices, the cook and correction commands, and the shop's pause state.
 */
@Suppress("TooManyFunctions", "LongParameterList")
class OnlineOrdersViewModel(
    private val scope: CoroutineScope,
    private val client: () -> OnlineOrdersApi?,
    private val storeId: () -> UUID? = { null },
    private val alarm: OnlineOrderAlarm? = null,
    internal val text: (Int) -> String,
    private val pollIntervalMs: Long = POLL_INTERVAL_MS,
    /** Client for open counter refunds; when it yields null, refunds are not read. */
    val khaiClient: () -> KhaiCounterClient? = { null },
    val searchKhaiProducts: suspend (String) -> List<KhaiSwap> = { emptyList() },
    /** Prints an order's slip and reports the outcome as a string resource; null when no printer is
     *  fitted. */
    private val printer: ((OrderRequest, (Int) -> Unit) -> Unit)? = null,
    /** Decides whether an order returned by the server is shown in the queue. */
    private val listed: suspend (OrderRequest) -> Boolean = { it.canOperateOnLegacyApp },
    /** Records which orders have had their slip and chit printed. */
    internal val printLedger: OnlinePrintLedger? = null,
    /** The printing switch, read on every auto-print decision. */
    private val printSettings: OnlinePrintSettings? = null,
    /** Prints an order's kitchen chit; null when no kitchen printer is fitted. */
    private val chitPrinter: ((OrderRequest) -> OnlineChitOutcome)? = null,
    private val shopApi: () -> OnlineShopApi? = { null },
    /** Where a chit's print work runs. */
    private val printContext: CoroutineContext = Dispatchers.IO,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val retainPrintDiagnostics: Boolean = false,
    internal val retainServerDiagnostics: Boolean = false,
    private val diagnosticPrinter: ((OrderRequest, (Int, PrintOutcome.Failed?) -> Unit) -> Unit)? = null,
    /** Whether this screen may act on an order through the legacy commands. */
    private val mayUseLegacy: (UUID) -> Boolean = { true },
    /** Called with the id of an order that has to be handled outside this screen. */
    private val onFullOrder: (UUID) -> Unit = {},
    /** How this store settles a cash-on-pickup order at handover. */
    val cashPickupAccept: CashPickupAccept = CashPickupAccept.Cook,
) {
    companion object {
        const val POLL_INTERVAL_MS = 15_000L
        /** Shop status and listing are read once every this many polls. */
        const val SHOP_EVERY_TICKS = 4
        /** How recent the last chit print must be for a station failure to be attributed to it. */
        const val CHIT_FAILURE_WINDOW_MS = 30_000L
    }

    internal val _state = MutableStateFlow(OnlineOrdersUiState())
    val state: StateFlow<OnlineOrdersUiState> = _state.asStateFlow()

    private var pollJob: Job? = null

    @Volatile
    private var lastChit: Pair<UUID, Long>? = null
    private var lastRefundRefresh: Long? = null

    /** Gives each print notice a distinct sequence number. */
    private val printNoticeSeq = AtomicLong(0)

    /** Tracks proposals that were answered between polls. */
    private val answerTracker = KhaiAnswerTracker()
    private val refreshLock = Mutex()

    /** Pending order ids seen by the previous poll, used to detect new arrivals. */
    private var knownPendingIds: Set<UUID> = emptySet()

    /** Claims the listed orders that are due for printing and prints them. */
    private fun autoPrint(orders: List<OrderRequest>) {
        val ledger = printLedger ?: return
        // Only orders the queue still lists stay in the ledger.
        ledger.retain(orders.map { it.orderRequestId }.toSet())
        // Only orders this screen may act on are offered for claiming. The others are never
        // auto-printed.
        val due = ledger.claimDue(orders.filter { mayUseLegacy(it.orderRequestId) })
        if (due.isEmpty()) return
        if (printSettings?.enabled == false) return // printing off: claimed, never attempted
        // Due orders print one after another in a single coroutine, each getting its slip and then
        // its chit.
        scope.launch {
            for (order in due) {
                printSlip(order, auto = true)
                printChitNow(order)
            }
        }
    }

    // Reprinting needs the ledger as well as a fitted printer.
    val canReprint: Boolean get() = printLedger != null && (canPrint || chitPrinter != null)

    /** Whether a kitchen chit can be reprinted. */
    val canReprintChit: Boolean get() = printLedger != null && chitPrinter != null

    /** Whether any slip printer is fitted. */
    val canPrint: Boolean get() = printer != null || diagnosticPrinter != null

    /** Prints one order's slip as a manual print. */
    fun printSlip(order: OrderRequest) { printSlip(order, false) }

    /** Auto prints leave the message lane alone; manual prints report their outcome there. */
    internal fun printSlip(order: OrderRequest, auto: Boolean) {
        if (!mayUseLegacy(order.orderRequestId)) return
        if (!canPrint) return
        // Success is recognised only by the oot_print_sent resource. Any other resource counts as
        // a failure.
        val onResult: (Int, PrintOutcome.Failed?) -> Unit = { res, failure ->
            val msg = text(res)
            val isOk = res == FnbR.string.oot_print_sent
            if (isOk) {
                // The failure is cleared before stamping, so the notice below is not suppressed by
                // this order's own stale failure.
                val recovered = clearFailure(order.orderRequestId, PrintKind.Slip)
                printLedger?.recordSlip(order.orderRequestId)
                publishStamps()
                if (auto) {
                    emitAutoPrintNotice(order)
                } else if (recovered) {
                    // A manual print that clears an earlier failure lights a notice.
                    emitPrintNotice(order, slip = true, chit = false)
                }
            } else if (failure != null) {
                failPrint(order, PrintKind.Slip, failure.reason, failure.cause, diagnostic = true)
            } else {
                failPrint(order, PrintKind.Slip, msg, null, diagnostic = false)
            }
            // Auto prints never write the message lane; a manual print reports its outcome.
            if (!auto) _state.update { st ->
                if (isOk) st.copy(notice = msg, error = "", errorCause = null)
                else st.copy(error = msg, notice = "", errorCause = null)
            }
        }
        // The diagnostic printer takes precedence. When it is fitted, the plain printer is never
        // called, and the return exits printSlip.
        diagnosticPrinter?.let { it(order, onResult); return }
        printer?.invoke(order) { res -> onResult(res, null) }
    }

    /** Reprints the kitchen chit for an order. */
    fun reprintChit(order: OrderRequest) {
        // The manual chit reprint runs with auto = false, so it shows a notice only when it clears
        // a failure.
        scope.launch { printChitNow(order, auto = false) }
    }

    /** Reprints the order's slip. */
    fun reprintSlip(order: OrderRequest) { printSlip(order) }

    fun dismissPrintFailure() {
        _state.update { it.copy(printFailure = null) }
    }

    /** Clears the print notice. */
    fun dismissPrintNotice() {
        _state.update { it.copy(printNotice = null) }
    }

    fun reprintFailed() {
        val failure = _state.value.printFailure ?: return
        // Nothing is reprinted if the failed order has left the queue.
        val order = _state.value.orders.firstOrNull { it.orderRequestId == failure.orderId } ?: return
        when (failure.kind) {
            PrintKind.Slip -> reprintSlip(order)
            PrintKind.Chit -> reprintChit(order)
        }
    }

    /** Attributes a station's chit failure to the most recently printed chit, if it was printed
     *  recently enough. */
    fun chitFailedAtStation(station: String, reason: String, cause: Throwable? = null) {
        val (id, at) = lastChit ?: return
        // For example, a chit stamped at 100_000 with a failure at 131_000 gives 31_000, which
        // exceeds the window, so the failure is ignored. A gap of exactly 30_000 is still
        // attributed.
        if (clock() - at > CHIT_FAILURE_WINDOW_MS) return
        // The failure is dropped if the order is no longer listed.
        val order = _state.value.orders.firstOrNull { it.orderRequestId == id } ?: return
        if (retainPrintDiagnostics) {
            failPrint(order, PrintKind.Chit, reason, cause, diagnostic = true, station = station)
        } else {
            failPrint(order, PrintKind.Chit, "$station: $reason", null, diagnostic = false)
        }
    }

    /** Prints the order's kitchen chit and records the outcome. */
    internal suspend fun printChitNow(order: OrderRequest, auto: Boolean = true) {
        if (!mayUseLegacy(order.orderRequestId)) return
        val print = chitPrinter ?: return
        // The time is stamped before printing, so a station failure reported during or just after
        // the print is attributed to this order. The field is volatile because the print coroutine
        // writes it and station reports may read it on another thread.
        lastChit = order.orderRequestId to clock()
        // Any exception thrown by the chit printer becomes a chit failure here instead of
        // propagating out of the print loop.
        val result = withContext(printContext) { runCatching { print(order) } }
        val failure = result.exceptionOrNull()
        if (failure == null) {
            // NoPrinter is reported as a failure and leaves the ledger without a chit stamp.
            if (result.getOrNull() == OnlineChitOutcome.NoPrinter) {
                failPrint(order, PrintKind.Chit, text(FnbR.string.oop_chit_no_printer), diagnostic = false)
                return
            }
            val recovered = clearFailure(order.orderRequestId, PrintKind.Chit)
            printLedger?.recordChit(order.orderRequestId)
            publishStamps()
            // As with the slip: auto prints may show the combined notice, a manual print only after
            // clearing a failure.
            if (auto) {
                emitAutoPrintNotice(order)
            } else if (recovered) {
                emitPrintNotice(order, slip = false, chit = true)
            }
        } else {
            if (retainPrintDiagnostics) {
                failPrint(order, PrintKind.Chit, failure.message.orEmpty(), failure, diagnostic = true)
            } else {
                // A blank exception message falls back to the generic unknown-error text.
                val reason = failure.message?.takeIf { it.isNotBlank() }
                    ?: text(R.string.onl_print_unknown_error)
                failPrint(order, PrintKind.Chit, reason, diagnostic = false)
            }
        }
    }

    private fun orderRef(order: OrderRequest): String {
        // When there is no order number, the last four characters of the id are used. For example,
        // an id ending in 3f9a gives 3F9A.
        return order.orderNo ?: order.orderRequestId.toString().takeLast(4).uppercase()
    }

    private fun failPrint(
            order: OrderRequest,
            kind: PrintKind,
            detail: String,
            cause: Throwable? = null,
            diagnostic: Boolean = false,
            station: String? = null,
    ) {
        _state.update { current ->
            val candidate = PrintFailure(
                order.orderRequestId,
                orderRef(order),
                kind,
                detail,
                cause,
                diagnostic,
                station,
            )
            current.copy(
                printFailure = candidate,
                // A notice for the same order gives way to the failure.
                printNotice = current.printNotice.takeIf { it?.orderId != order.orderRequestId },
            )
        }
    }

    /** Clears the failure of this order and kind, returning whether there was one. */
    private fun clearFailure(orderId: UUID, kind: PrintKind): Boolean {
        // The update lambda may run again under contention. The flag is reassigned on each run, so
        // the value returned comes from the run that was committed.
        var recovered = false
        _state.update { current ->
            recovered = current.printFailure?.let { it.orderId == orderId && it.kind == kind } == true
            if (recovered) current.copy(printFailure = null) else current
        }
        return recovered
    }

    /** Once every fitted printer has stamped the order, shows one notice naming what printed. */
    private fun emitAutoPrintNotice(order: OrderRequest) {
        val ledger = printLedger ?: return
        val id = order.orderRequestId
        // The notice waits until every fitted printer has stamped the order. A slip or chit still
        // unstamped defers it to the later success.
        val slipDue = canPrint && ledger.slipStamp(id) == null
        val chitDue = chitPrinter != null && ledger.chitStamp(id) == null
        if (slipDue || chitDue) return

        val slipStamped = canPrint && ledger.slipStamp(id) != null
        val chitStamped = chitPrinter != null && ledger.chitStamp(id) != null
        // When no printer is fitted, neither flag is set and no notice is shown.
        if (slipStamped || chitStamped) emitPrintNotice(order, slipStamped, chitStamped)
    }

    private fun emitPrintNotice(order: OrderRequest, slip: Boolean, chit: Boolean) {
        _state.update { current ->
            if (current.printFailure?.orderId == order.orderRequestId) return@update current
            current.copy(
                printNotice = PrintNotice(
                    order.orderRequestId,
                    orderRef(order),
                    slip,
                    chit,
                    printNoticeSeq.incrementAndGet(),
                ),
            )
        }
    }

    /** Publishes the print stamps of the listed orders that have any. */
    private fun publishStamps() {
        val ledger = printLedger ?: return
        val stamps = _state.value.orders.associate {
            it.orderRequestId to OrderPrintStamps(ledger.slipStamp(it.orderRequestId), ledger.chitStamp(it.orderRequestId))
        }.filterValues { it.slip != null || it.chit != null }
        _state.update { it.copy(stamps = stamps) }
    }

    fun settlementStoreId(): UUID? = storeId()

    fun start() {
        // Calling start while polling is active does nothing.
        if (pollJob?.isActive == true) return
        pollJob = scope.launch {
            // Riders are loaded once, before the first poll.
            loadRiders()
            var tick = 0
            while (isActive) {
                refreshInternal(showSpinner = false)
                // The shop state is read on every SHOP_EVERY_TICKS-th poll.
                if (tick % SHOP_EVERY_TICKS == 0) refreshShop()
                tick++
                delay(pollIntervalMs)
            }
        }
    }

    fun stop() {
        // This stops the poll loop only. Refreshes and commands already launched on the scope keep
        // running.
        pollJob?.cancel()
        pollJob = null
    }

    fun refresh() { scope.launch { refreshInternal(showSpinner = true) } }

    /** Reads counter refunds now, regardless of the usual interval. */
    fun refreshRefunds() { scope.launch { refreshInternal(showSpinner = false, refundsOnDemand = true) } }

    /** Reloads the rider list; an empty answer keeps the current one. */
    fun reloadRiders() { scope.launch { loadRiders() } }

    fun select(order: OrderRequest) {
        // The alarm is acknowledged even when the order is handed off outside this screen.
        alarm?.acknowledge(order) // opening the card acknowledges it
        if (!mayUseLegacy(order.orderRequestId)) {
            clearSelection()
            onFullOrder(order.orderRequestId)
            return
        }
        // Selecting an order clears the message lane.
        _state.update { it.copy(selectedId = order.orderRequestId, notice = "", error = "", errorCause = null) }
    }
    fun clearSelection() = _state.update { it.copy(selectedId = null, notice = "", error = "", errorCause = null) }
    fun dismissMessages() = _state.update { it.copy(notice = "", error = "", errorCause = null) }
    /** Reports that a payment slip could not be used. */
    fun slipNotAttached() = _state.update {
        it.copy(error = text(R.string.onl_error_slip_unusable), notice = "", errorCause = null)
    }

    // ---- the cook commands --------------------------------------------------------------------

    fun accept(order: OrderRequest) {
        // An order waiting for the customer is refused before the alarm is acknowledged or any
        // call is made.
        if (order.waitingForCustomer) {
            _state.update {
                it.copy(error = text(R.string.onl_waiting_customer_error), notice = "", errorCause = null)
            }
            return
        }
        alarm?.acknowledge(order)
        // If the command is refused or fails, the acknowledgement is withdrawn so the alarm sounds
        // again.
        act(onRefused = { alarm?.unacknowledge(order) }, answered = order.orderRequestId) { it.accept(order.orderRequestId) }
    }

    /** Accepts an order together with the answer for its retail lines. */
    fun answerRetailLines(order: OrderRequest, out: Set<UUID>, staff: String) {
        if (!mayUseLegacy(order.orderRequestId)) {
            onFullOrder(order.orderRequestId)
            return
        }
        if (order.waitingForCustomer) {
            _state.update {
                it.copy(error = text(R.string.onl_waiting_customer_error), notice = "", errorCause = null)
            }
            return
        }
        alarm?.acknowledge(order)
        act(onRefused = { alarm?.unacknowledge(order) }, answered = order.orderRequestId) {
            AnswerRetailLinesAction(order, out, staff, this)(it)
        }
    }

    /** Marks an order as answered on this device and refreshes the queue. */
    fun answeredHere(order: OrderRequest) {
        if (!mayUseLegacy(order.orderRequestId)) return
        printLedger?.markAnswered(order.orderRequestId)
        refresh()
    }

    fun reject(order: OrderRequest, reason: String?) =
        act { it.reject(order.orderRequestId, reason.orEmpty()) }

    fun startPreparing(order: OrderRequest) =
        act { it.preparing(order.orderRequestId) }

    fun markReady(order: OrderRequest) =
        act { it.ready(order.orderRequestId) }

    fun markDelivered(order: OrderRequest) =
        act { it.deliver(order.orderRequestId) }

    fun complete(order: OrderRequest) =
        act { it.complete(order.orderRequestId) }

    fun cancel(order: OrderRequest, reason: String?) =
        act { it.cancel(order.orderRequestId, reason.orEmpty()) }

    /** Confirms that an order's payment was collected; cash taken at handover is confirmed together
     *  with the staff member who took it. */
    fun paidCollected(order: OrderRequest, staff: String, then: (() -> Unit)? = null) {
        // Cash collected at handover goes through confirmMoney with the staff member. Every other
        // order uses confirmPayment.
        if (!FullCashPickup.collectsAtHandover(order)) {
            act(onDone = then) { it.complete(order.orderRequestId) }
            return
        }
        act(onDone = then) { it.paidCollectedBy(order, staff) }
    }

    /** Cancels an order as a no-show. */
    fun noShow(order: OrderRequest) = cancel(order, "NoShow")

    // ---- the correction commands --------------------------------------------------------------

    fun reject(order: OrderRequest, code: OrderRejectReason, note: String?) =
        act { it.reject(order.orderRequestId, code, note) }

    fun advance(order: OrderRequest, to: OrderRequestStatus, then: (() -> Unit)? = null) =
        act(onDone = then) { it.advance(order.orderRequestId, to) }

    fun undo(order: OrderRequest) =
        act(integer = R.string.onl_step_undone) { it.undo(order.orderRequestId) }

    fun paymentReceived(order: OrderRequest, cashier: String) =
        act(integer = R.string.onl_payment_verified_notice) { it.paymentReceivedBy(order, cashier) }

    fun attachPaymentSlip(order: OrderRequest, image: ByteArray, mimeType: String, cashier: String) =
        act(integer = R.string.onl_slip_attached_notice) {
            it.attachPaymentSlip(order.orderRequestId, image, mimeType, cashier)
        }

    /** The order's payment slip image, or null when no client is provisioned. */
    suspend fun paymentSlip(order: OrderRequest): ByteArray? {
        val api = client()
            ?: return null
        return api.paymentSlip(order.orderRequestId)
    }

    fun handToPlatformCourier(order: OrderRequest, onDone: (() -> Unit)? = null) =
        act(onDone = onDone) { it.dispatch(order.orderRequestId) }

    fun dispatchWithRider(order: OrderRequest, rider: OnlineRider, onDone: (() -> Unit)? = null) =
        act(onDone = onDone) {
            it.dispatchWithRider(order, rider)
        }

    // ---- plumbing ----------------------------------------------------------------------------

    private fun act(
        integer: Int? = null,
        onRefused: () -> Unit = {},
        onDone: (() -> Unit)? = null,
        answered: UUID? = null,
        block: suspend (OnlineOrdersApi) -> Result<Unit>,
    ) {
        // Only one command runs at a time. A second one is refused through onRefused, not queued.
        if (_state.value.busy) {
            onRefused()
            return
        }
        val api = client()
        if (api == null) {
            _state.update { it.copy(error = text(R.string.onl_error_not_provisioned), errorCause = null) }
            onRefused()
            return
        }
        // busy is set before launching, so a tap made before the coroutine starts is already
        // refused.
        _state.update { it.copy(busy = true, error = "", notice = "", errorCause = null) }
        scope.launch {
            val result = block(api)
            _state.update { prev ->
                result.fold(
                    onSuccess = {
                        prev.copy(busy = false, notice = integer?.let(text) ?: "", error = "")
                    },
                    onFailure = {
                        prev.copy(
                            busy = false,
                            error = it.message.orEmpty(),
                            errorCause = if (retainServerDiagnostics) it else null,
                        )
                    },
                )
            }
            // Only a failure calls onRefused. Marking as answered, onDone and the refresh happen
            // only on success, after busy has been cleared.
            if (result.isFailure) onRefused()
            result.onSuccess { answered?.let { id -> printLedger?.markAnswered(id) } }
            result.onSuccess { onDone?.invoke() }
            if (result.isSuccess) refreshInternal(showSpinner = false)
        }
    }

    internal suspend fun refreshInternal(showSpinner: Boolean, refundsOnDemand: Boolean = false) {
        // The lock serialises polls, manual refreshes and post-command refreshes. That keeps
        // knownPendingIds, lastRefundRefresh and the ledger updates in step.
        refreshLock.withLock {
            val api = client()
                ?: return
            if (showSpinner) _state.update { it.copy(loading = true) }

            // Counter refunds are read at most once a minute unless asked for explicitly.
            val sid = storeId()
            val now = clock()
            val lastRefresh = lastRefundRefresh
            // For example, if the last read was at 100_000, a poll at 159_999 skips the refunds
            // and one at 160_000 reads them. With 15 s polls, that is roughly every fourth poll.
            if (sid != null && (refundsOnDemand || lastRefresh == null || now - lastRefresh >= 60_000L)) {
                val khai = khaiClient()
                if (khai != null) {
                    // The time is stamped before the call, so a failed read also waits a full
                    // minute before retrying.
                    lastRefundRefresh = now
                    try {
                        val tickets = khai.refunds(sid)
                        _state.update { it.copy(refunds = tickets, refundsError = "", refundsErrorCause = null) }
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        _state.update {
                            it.copy(
                                refundsError = e.message ?: "",
                                refundsErrorCause = if (retainServerDiagnostics) e else null,
                            )
                        }
                    }
                }
            }

            // A null answer means the queue was not read. The previous orders stay and only the
            // spinner is cleared.
            val shown = api.today(sid)?.filter { listed(it) }
            if (shown == null) {
                _state.update { it.copy(loading = false) }
                return
            }
            val pending = OnlineOrderGroups.pendingIds(shown)
            // An arrival is a pending order the previous poll had not seen; the tick bumps only then.
            val arrived = OnlineOrderGroups.hasArrival(knownPendingIds, pending)
            // The set is replaced on each poll, not merged.
            knownPendingIds = pending
            // A selection this screen may no longer act on is dropped.
            _state.update { st ->
                val retainedSelection = st.selectedId?.takeIf(mayUseLegacy)
                st.copy(
                    loading = false,
                    orders = shown,
                    selectedId = retainedSelection,
                    arrivalTick = if (arrived) st.arrivalTick + 1 else st.arrivalTick,
                )
            }
            if (answerTracker.observe(shown)) alarm?.proposalAnswered()
            alarm?.replace(shown)
            publishStamps()
            // Auto printing runs after the state holds the new orders, so failures and notices can
            // find them by id.
            autoPrint(shown)
        }
    }

    private fun shopCall(call: suspend (OnlineShopApi, UUID) -> Result<*>) {
        val shop = shopApi() ?: return
        val venue = storeId() ?: return
        // Pause and resume are refused while another shop call or the first shop read holds
        // shopBusy.
        if (_state.value.shopBusy) return
        _state.update { it.copy(shopBusy = true, error = "", errorCause = null) }
        scope.launch {
            call(shop, venue)
                .onSuccess { readShop() }  // the banner follows the server, not the tap
                .onFailure { failure ->
                    _state.update {
                        it.copy(
                            error = failure.message.orEmpty(),
                            errorCause = if (retainServerDiagnostics) failure else null,
                        )
                    }
                }
            // shopBusy is cleared after either outcome.
            _state.update { it.copy(shopBusy = false) }
        }
    }

    fun refreshShop() {
        scope.launch {
            // Once the state is known, a read ignores shopBusy and leaves it alone, so it neither
            // waits for nor blocks a pause or resume.
            if (_state.value.shop != OnlineShopState.Unknown) {
                readShop()
            } else {
                // Until the shop state is known, the read holds shopBusy.
                if (_state.value.shopBusy) return@launch
                _state.update { it.copy(shopBusy = true) }
                // The finally block clears shopBusy even when the read throws or is cancelled.
                try { readShop() } finally { _state.update { it.copy(shopBusy = false) } }
            }
        }
    }

    /** Reads shop status and listing together; an unknown result leaves the shown state unchanged. */
    internal suspend fun readShop() {
        val shop = shopApi() ?: return
        val venue = storeId() ?: return
        // Listing and status are read one after the other. A failed result from either reaches
        // shopStateOf as null.
        val restaurant = shop.listing(venue).getOrNull()
        val lite = shop.status(venue).getOrNull()
        val next = shopStateOf(lite, restaurant)
        // An Unknown result keeps the shop state already shown.
        if (next != OnlineShopState.Unknown) _state.update { it.copy(shop = next) }
    }

    fun pauseOrders() = shopCall { shop, venue -> shop.pauseOrders(venue) }

    fun resumeOrders() = shopCall { shop, venue -> shop.resumeOrders(venue) }

    private suspend fun loadRiders() {
        val api = client() ?: return
        val riders = api.riders()
        // An empty rider list leaves the current list unchanged.
        if (riders.isNotEmpty()) _state.update { it.copy(riders = riders) }
    }
}
