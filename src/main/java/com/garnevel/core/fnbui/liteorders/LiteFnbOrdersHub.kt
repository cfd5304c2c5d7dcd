package com.garnevel.core.fnbui.liteorders

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.garnevel.core.fnbui.AlarmSound
import com.garnevel.core.fnbui.OrderAlarmController
import com.garnevel.core.fnbui.OrderAlarmPlayer
import com.garnevel.core.fnbui.OrderAlarmSettings
import com.garnevel.core.fnbui.deliveryasks.DeliveryAsksApi
import com.garnevel.core.fnbui.deliveryasks.DeliveryAsksHub
import com.garnevel.core.fnbui.deliveryasks.DeliveryAsksSource
import com.garnevel.core.khaimedia.CounterChatAlerts
import com.garnevel.core.khaimedia.CounterMediaSession
import com.garnevel.core.khaimedia.MediaApi
import com.garnevel.core.liteonline.delivery.DeliveryPricingView
import com.garnevel.core.liteui.LiteOnlineSeen
import com.garnevel.core.liteui.LiteOnlineSeenStore
import com.garnevel.core.model.KhaiAnswerTracker
import com.garnevel.core.model.OrderRequest
import com.garnevel.core.provisioning.BackOfficeLinkTarget
import java.io.IOException
import java.time.LocalTime
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * F&B Lite's online order reception on the phone: polls the open day's app
 * orders of this store, rings for the ones still waiting and runs every order
 * action. The view renders [state]; every action comes back here.
 */
class LiteFnbOrdersHub(
    context: Context,
    private val scope: CoroutineScope,
    val counter: LiteFnbCounter,
    private val connection: () -> LiteOrdersConnection?,
    /** Who is answering. */
    internal val staff: () -> String?,
    private val clock: () -> Long = { System.currentTimeMillis() },
    /** Prints the kitchen chit. Null = no chit printer. */
    private val chitPrinter: LiteOrderChitPrinter? = null,
    /** Records the cash an order collected. Null = no cash recording. */
    internal val cashRecorder: LiteAppOrderCashRecorder? = null,
    /** The open cash till, if any. Read at every attempt, never captured
     *  earlier. Null = no open till. */
    private val cashTillId: () -> UUID? = { null },
    /** Binds a payment session to an order id when its payment is received.
     *  Null = no payment-session layer. */
    private val bindPaymentSession: ((UUID) -> Unit)? = null,
    /** The language handed to the alarm player. */
    private val language: (() -> String)? = null,
    /** Prints the app-order receipt. Null = no receipt printer. */
    private val receiptPrinter: LiteOrderReceiptPrinter? = null
) {
    @Volatile
    private var failedCall: FailedOrderCall? = null
    private var foreground = false
    private var loop: Job? = null

    /** Opens the online-order grid from the list. Null where the host offers
     *  no grid. */
    @Volatile
    var onlineShopOpener: (() -> Unit)? = null

    /** Opens native payment collection from settings. Null where the host
     *  offers none. */
    @Volatile
    var paymentsOpener: (() -> Unit)? = null

    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private val player = OrderAlarmPlayer(context, scope, language)
    private val alarm = OrderAlarmController()
    private val answers = KhaiAnswerTracker()
    private val lock = Any()
    private val seenStore = LiteOnlineSeenStore(context)

    internal val _state = MutableStateFlow(
        LiteOrdersState(
            enabled = prefs.getBoolean(KEY_ENABLED, true),
            readyIn = decodeReadyIn(prefs.getString(KEY_READY_IN, null)),
            seen = seenStore.load()
        )
    )
    val state: StateFlow<LiteOrdersState> = _state.asStateFlow()

    // Keeps polls single-flight.
    private val polling = Mutex()

    /** Orders whose chit is mid-flight. Guards against queueing the same chit
     *  twice when a poll comes back before the first print finished. */
    private val printing = mutableSetOf<UUID>()

    val deliveryAsks: DeliveryAsksHub =
        DeliveryAsksHub(scope, {
            connection()?.let { c -> (c.api as? DeliveryAsksApi)?.let { DeliveryAsksSource(c.storeId, it) } }
        }, clock)
    private val mediaSession = CounterMediaSession()

    private val chatAlerts = CounterChatAlerts(scope)

    /** A RAM-only prefetch cache keyed by order id; the row value carries the
     *  payment-proof key it was fetched for, so a changed slip refetches. */
    private val _slips = MutableStateFlow<Map<UUID, SlipImage>>(emptyMap())
    val slips: StateFlow<Map<UUID, SlipImage>> = _slips.asStateFlow()

    private val slipsLoading = mutableSetOf<UUID>()

    private val _receiptPrint = MutableStateFlow<ReceiptPrint?>(null)
    /** Per-order receipt print progress for the "not printed" indicator. */
    val receiptPrint: StateFlow<ReceiptPrint?> = _receiptPrint.asStateFlow()

    /** Orders this device answered — the set that makes their chit due here. */
    private val answeredHere: MutableSet<UUID> =
        prefs.getStringSet(KEY_ANSWERED, emptySet())
            .orEmpty()
            .mapNotNull { uuidOrNull(it) }
            .toMutableSet()

    /** Orders that already produced a printed chit. Drives [LiteOrderChit.due]
     *  together with [answeredHere]; persisted so a process death between the
     *  print and the next poll cannot queue the chit again. */
    private val printed: MutableSet<UUID> =
        prefs.getStringSet(KEY_PRINTED, emptySet())
            .orEmpty()
            .mapNotNull { uuidOrNull(it) }
            .toMutableSet()

    val canPrintSlip: Boolean get() = chitPrinter != null

    val canPrintReceipt: Boolean get() = receiptPrinter != null

    internal fun alarmResources(): List<Int> = player.resourcesFor(ALARM.sound)

    internal fun media(): MediaApi? {
        val c = connection()
        return mediaSession.api(c?.baseUrl, c?.token, c?.storeId?.toString())
    }

    internal fun settlementConnection(): LiteOrdersConnection? = connection()
    internal fun settlementStaff(): String = staff() ?: ""

    fun setTillOpen(open: Boolean) { _state.update { it.copy(tillOpen = open) } }

    fun setForeground(value: Boolean) {
        foreground = value
        if (value) {
            // Coming to the foreground refreshes the settings status.
            refreshStatus()
        }
        restartLoop()
    }

    private fun restartLoop() {
        if (!foreground || !_state.value.enabled) {
            loop?.cancel()
            loop = null
            // Not listening → nothing to ring: the alarm and the asks timer
            // stop together.
            synchronized(lock) { alarm.replaceFeed(FEED, emptyList(), clock()) }
            deliveryAsks.clear()
            publishBanner()
            return
        }
        if (loop?.isActive == true) return
        loop = scope.launch {
            var nextPoll = 0L
            var nextStatus = clock()
            while (isActive) {
                val now = clock()
                if (now - nextPoll >= POLL_MS) {
                    nextPoll = now
                    poll()
                    deliveryAsks.poll()
                }
                if (now - nextStatus >= STATUS_MS) {
                    nextStatus = now
                    refreshStatus()
                }
                val ring = synchronized(lock) { alarm.tick(now, ALARM) }
                val ringDue = deliveryAsks.ringDue(now)
                if (ring || ringDue) {
                    val t = LocalTime.now()
                    player.play(ALARM, t.hour * 60 + t.minute)
                }
                // Banners react even when no new ring landed: answering
                // the other device's order must clear THIS countdown.
                publishBanner()
                delay(TICK_MS)
            }
        }
    }

    /** Polls right now, outside the loop's own cadence. */
    fun refresh() {
        scope.launch { poll() }
    }

    /** Fetches today's orders, narrowed to this store's online orders.
     *  Offline keeps the last known set — the order on screen must not vanish
     *  because the radio blinked. */
    private suspend fun poll() {
        polling.withLock {
        val c = connection() ?: return
        val today = c.api.today(c.storeId)
            ?: run {
                _state.update { it.copy(offline = true) }
                return
            }
        val orders = today
            .filter { LiteFnbOrderLogic.isOnline(it.order) && it.order.storeId == c.storeId }
            .sortedWith(OrderMadeDescending())
        _state.update { prev ->
            var next = prev.copy(
                orders = orders,
                // Drop countdowns of orders that left the list.
                readyIn = prev.readyIn.filterKeys { id -> orders.any { it.id == id } },
                // A failure notice lasts until the order's state moves on.
                notice = if (LiteFnbOrderLogic.noticeOutdated(failedCall, orders)) {
                    failedCall = null
                    null
                } else prev.notice,
                loaded = true,
                updatedAtMs = clock(),
                offline = false
            )
            next
        }
        chatAlerts.observe(orders.associate { it.id.toString() to (it.order.chat?.unread ?: 0) })
        // Only an open list turns the polled orders into "seen".
        if (_state.value.listOpen) markSeen(orders)
        reconcileCash(c, orders)
        printDueChits(orders)
        prefetchSlips(orders)
        // The alarm feed follows the orders that still ring.
        synchronized(lock) {
            alarm.replaceFeed(FEED, LiteFnbOrderLogic.ringing(orders).map { LiteFnbOrderLogic.alarmOrder(it) }, clock())
        }
        if (answers.observe(orders.map { it.order })) {
            val t = LocalTime.now()
            player.play(ALARM, t.hour * 60 + t.minute)
        }
        publishBanner()
        }
    }

    private fun publishBanner() {
        val waiting = synchronized(lock) { alarm.snapshot(clock(), ALARM).waiting.map { it.order.id } }
        val uuids = waiting.mapNotNull { runCatching { UUID.fromString(it) }.getOrNull() }
        _state.update { s ->
            val banner = uuids.mapNotNull(s::order)
            if (banner == s.banner) s else s.copy(banner = banner)
        }
    }

    /** The dashboard strip opens the ticket: the ring is answered and the
     *  sheet takes over as the acknowledged handoff to the answer flow. */
    fun open(id: UUID) {
        synchronized(lock) { alarm.acknowledge(id.toString()) }
        _state.update { it.copy(openId = id, notice = null) }
        // The ticket IS the detail — opening it is what the counter sees,
        // so the order counts as seen.
        _state.value.order(id)?.let { markSeen(listOf(it)) }
        publishBanner()
        refresh()
    }

    /** Walking away from a still-NEW ticket puts it back on the rounds.
     *  Once answered the acknowledgement stays. */
    fun close() {
        _state.value.openId?.let(::rearmUnanswered)
        _state.update { it.copy(openId = null, notice = null) }
    }

    private fun rearmUnanswered(id: UUID) {
        val order = _state.value.order(id) ?: return
        if (LiteFnbOrderLogic.stage(order) != LiteStage.New) return
        synchronized(lock) { alarm.unacknowledge(id.toString()) }
        publishBanner()
    }

    fun openList() {
        _state.update { it.copy(listOpen = true) }
        markSeen(_state.value.orders)
        refresh()
    }

    private fun markSeen(orders: List<LiteAppOrder>) {
        val key = LiteFnbOrderLogic.needsYouKeys(orders)
        if (key.isEmpty()) return
        var saved: List<String>? = null
        _state.update { state ->
            val next = LiteOnlineSeen.remember(state.seen, key)
            if (next === state.seen) return@update state
            saved = next
            state.copy(seen = next)
        }
        saved?.let(seenStore::save)
    }

    fun closeList() { _state.update { it.copy(listOpen = false) } }

    fun openSettings() {
        _state.update { it.copy(settingsOpen = true) }
        refreshStatus()
    }

    fun closeSettings() { _state.update { it.copy(settingsOpen = false) } }

    /** Opens payments from settings; false when no opener is wired. */
    fun openPayments(): Boolean {
        val open = paymentsOpener ?: return false
        closeSettings()
        open()
        return true
    }

    fun clearNotice() { _state.update { it.copy(notice = null) } }

    fun setEnabled(value: Boolean) {
        prefs.edit().putBoolean(KEY_ENABLED, value).apply()
        _state.update { it.copy(enabled = value) }
        restartLoop()
        if (value) refresh()
    }

    /** Refreshes the shop and the listing status as two separate calls, so
     *  one outage does not hide the other. */
    fun refreshStatus() {
        shopCall { refreshStatusOnlyCall(it) }
        listingCall { refreshStatusCall(it) }
    }

    fun saveListing(listing: FnbListing) {
        listingCall { saveListingCall(listing, it) }
    }

    fun savePaymentQr(qrText: String) {
        listingCall { savePaymentQrCall(qrText, it) }
    }

    /** Refreshes the shop status alone. */
    internal fun refreshStatusOnly() {
        shopCall { refreshStatusOnlyCall(it) }
    }

    private fun listingCall(call: suspend (LiteOrdersConnection) -> Result<FnbListing>) {
        val c = connection() ?: return
        _state.update { it.copy(listingBusy = true, listingError = null) }
        scope.launch {
            val result = call(c)
            _state.update { s ->
                result.fold(
                    onSuccess = { s.copy(listingBusy = false, listing = it) },
                    onFailure = { s.copy(listingBusy = false, listingError = noticeOf(it)) }
                )
            }
        }
    }

    /** Pauses the online shop. */
    fun pause() = shopCall { pause(it) }

    /** Reopens the online shop. */
    fun resume() = shopCall { resumeCall(it) }

    /** `{back office}/online-ordering`; null without a connection. */
    fun backOfficeUrl(): String? =
        connection()?.baseUrl?.let { "${it.trimEnd('/')}/online-ordering" }

    /** The back-office link for the connected account; null without a
     *  connection or a token. */
    fun backOfficeLinkTarget(): BackOfficeLinkTarget? {
        val c = connection() ?: return null
        val token = c.token?.takeIf { it.isNotBlank() } ?: return null
        return BackOfficeLinkTarget(
            c.baseUrl,
            token,
            "/online-ordering",
            "${c.baseUrl.trimEnd('/')}/online-ordering"
        )
    }

    private fun shopCall(call: suspend (LiteOrdersConnection) -> Result<LiteShopStatus>) {
        val c = connection() ?: return
        _state.update { it.copy(shopBusy = true, shopError = null) }
        scope.launch {
            val result = call(c)
            _state.update { s ->
                result.fold(
                    onSuccess = { s.copy(shopBusy = false, shop = it) },
                    onFailure = { s.copy(shopBusy = false, shopError = noticeOf(it)) }
                )
            }
        }
    }

    fun answer(order: LiteAppOrder, answers: Map<UUID, LineAnswer>, readyInMinutes: Int) {
        orderCall(order.id) { c -> c.answerOrder(order, answers, readyInMinutes, this) }
    }

    /** Accepts a delivery order with its ready-in time. */
    fun acceptDelivery(order: LiteAppOrder, readyIn: Int, change: Map<String, Any>) {
        orderCall(order.id) { c -> c.acceptDelivery(order, readyIn, change, this) }
    }

    /** Loads the delivery pricing; null without a connection. */
    suspend fun deliveryZones(): DeliveryPricingView? {
        val c = connection() ?: return null
        return withContext(Dispatchers.IO) { c.loadDeliveryZones() }
    }

    fun tooBusy(order: LiteAppOrder) = orderCall(order.id) { tooBusyCall(order, it) }

    fun foodReady(order: LiteAppOrder) = orderCall(order.id) { it.foodReady(order) }

    /** Delivery handed to the driver. */
    fun handOver(order: LiteAppOrder) = orderCall(order.id) { handOver(it, order, this) }

    /** Delivery arrived. A cash-on-delivery order records its cash intent
     *  before the call. */
    fun delivered(order: LiteAppOrder) = orderCall(order.id) { c ->
        withCashIntent(order, LiteAppOrderCash.collectsCashOnDelivered(order), delivered = true, newOperation = false,
            action = { c.markDelivered(order) })
    }

    /** Persists the order's cash intent before [action] runs, so the cash can
     *  be reconciled on a later poll. An existing intent keeps its operation
     *  id, so a retry reuses it. */
    internal suspend fun withCashIntent(
        order: LiteAppOrder,
        collect: Boolean,
        delivered: Boolean = false,
        newOperation: Boolean = false,
        action: suspend (UUID?) -> Result<Unit>
    ): Result<Unit> {
        if (!collect || cashRecorder == null) return action(null)
        val tillId = cashTillId() ?: return Result.failure(IllegalStateException(NO_CASH_TILL))
        val operationId = synchronized(lock) {
            val intents = cashIntents()
            val existing = intents.firstOrNull { it.orderId == order.id }
            if (existing != null && (existing.tillId != tillId || existing.delivered != delivered)) {
                return Result.failure(IllegalStateException(CASH_NOT_RECORDED))
            }
            val operationId = existing?.cashCollectionOperationId
                ?: if (newOperation) UUID.randomUUID() else null
            val intent = LiteAppOrderCash.Intent(order.id, tillId, delivered, operationId)
            if (intent != existing) {
                // Without the local intent, the call could create a cash
                // obligation that the next poll would forget.
                if (!prefs.edit().putStringSet(KEY_CASH, (intents - listOfNotNull(existing) + intent).map { it.encode() }.toSet()).commit()) {
                    return Result.failure(IllegalStateException(CASH_NOT_RECORDED))
                }
            }
            operationId
        }
        return action(operationId)
    }

    private fun cashIntents(): Set<LiteAppOrderCash.Intent> =
        prefs.getStringSet(KEY_CASH, emptySet())
            .orEmpty()
            .mapNotNull { LiteAppOrderCash.Intent.decode(it) }
            .toSet()

    /** Records the cash of every pending intent whose order confirms it, then
     *  drops the intent. */
    private suspend fun reconcileCash(connection: LiteOrdersConnection, today: List<LiteAppOrder>) {
        val recorder = cashRecorder ?: return
        val intents = synchronized(lock) { cashIntents() }
        for (intent in intents) {
            val order = today.firstOrNull { it.id == intent.orderId }
                ?: connection.api.order(intent.orderId) ?: continue
            if (order.order.storeId != connection.storeId || !intent.confirms(order)) continue
            if (cashTillId() != intent.tillId) {
                _state.update { it.copy(notice = NO_CASH_TILL) }
                continue
            }
            try {
                recorder.record(order, LiteAppOrderCash.amount(order))
                synchronized(lock) {
                    val stillPending = cashIntents() - intent
                    prefs.edit().putStringSet(KEY_CASH, stillPending.map { it.encode() }.toSet()).apply()
                }
                // A successful reconciliation clears the cash notice.
                _state.update {
                    if (it.notice == NO_CASH_TILL || it.notice == CASH_NOT_RECORDED) it.copy(notice = null) else it
                }
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                // The intent stays pending for the next poll.
                _state.update { it.copy(notice = CASH_NOT_RECORDED) }
            }
        }
    }

    fun complete(order: LiteAppOrder) = orderCall(order.id) { it.api.complete(order.id) }

    /** Cancels a delivery for lack of a rider. */
    fun cancelNoRider(order: LiteAppOrder) = cancelOrder(order, "NoRider")

    /** A paid order goes to the kitchen. */
    fun paidSendToKitchen(order: LiteAppOrder) =
        orderCall(order.id) { c -> paidSendToKitchen(c, order, this) }

    fun paidCollected(order: LiteAppOrder) = orderCall(order.id) { c ->
        withCashIntent(order, LiteAppOrderCash.collectsCash(order), delivered = false, newOperation = true,
            action = { operationId -> c.api.paidCollected(order.id, staff().orEmpty(), operationId) })
    }

    fun noShow(order: LiteAppOrder) = cancelOrder(order, "NoShow")

    /** Closes the list and opens the counter's own online-ordering grid. */
    fun openOnlineShop() {
        val open = onlineShopOpener ?: return
        closeList()
        open()
    }

    /** Payment received: binds the payment session and marks the order
     *  answered before the call. */
    fun paymentReceived(order: LiteAppOrder) = orderCall(order.id) { c ->
        bindPaymentSession?.invoke(order.id)
        markAnswered(order.id)
        c.api.paymentReceived(order.id, staff().orEmpty())
    }

    /** No payment arrived — cancels the order. */
    fun notReceived(order: LiteAppOrder) = cancelOrder(order, "PaymentNotReceived")

    private fun cancelOrder(order: LiteAppOrder, reason: String) =
        orderCall(order.id) { c ->
            val current = _state.value.order(order.id) ?: order
            if (LiteFnbOrderLogic.cancellationBlockedByPickup(current)) {
                return@orderCall Result.failure<Unit>(LiteOrderPickedUpException())
            }
            c.api.cancel(order.id, reason).also { if (it.isSuccess) close() }
        }

    /** Re-prints the kitchen chit. */
    fun printSlip(order: LiteAppOrder) {
        queueChit(order)
    }

    /** Back to the order list. */
    fun backToOrders() {
        _state.update { it.copy(listOpen = true, openId = null, notice = null) }
        markSeen(_state.value.orders)
        refresh()
    }

    /** The payment slip image of one order; null without a connection. */
    suspend fun paymentSlip(order: OrderRequest): ByteArray? =
        connection()?.api?.paymentSlip(order.orderRequestId)

    private fun prefetchSlips(today: List<LiteAppOrder>) {
        // Drop cached slips for orders that left the list.
        val ids = today.map { it.id }.toSet()
        _slips.update { cache -> if (cache.keys.all { it in ids }) cache else cache.filterKeys { it in ids } }
        fetchSlips(today)
    }

    /** Fetches the slips still to check, unless the cached one still matches
     *  the payment-proof key or a fetch is already running. */
    private fun fetchSlips(orders: List<LiteAppOrder>) = orders
        .filter { LiteFnbOrderLogic.payment(it.order) == LitePayment.SlipToCheck }
        .forEach { order ->
            val key = order.order.paymentProofStoreId.orEmpty()
            val cached = _slips.value[order.id]
            if (cached is SlipImage.Loaded && cached.key == key) return@forEach
            if (!synchronized(slipsLoading) { slipsLoading.add(order.id) }) return@forEach
            scope.launch(Dispatchers.IO) {
                val bytes = runCatching { paymentSlip(order.order) }.getOrNull()
                val next = bytes?.takeIf { it.isNotEmpty() }?.let { SlipImage.Loaded(it, key) }
                    ?: SlipImage.Missing
                _slips.update { it + (order.id to next) }
                synchronized(slipsLoading) { slipsLoading.remove(order.id) }
            }
        }

    /** Drops the cached slip and refetches it, unless the cached one still
     *  matches the payment-proof key. */
    fun loadSlip(order: LiteAppOrder) {
        val cached = _slips.value[order.id]
        if (cached is SlipImage.Loaded &&
            cached.key == order.order.paymentProofStoreId.orEmpty()) return
        _slips.update { it - order.id }
        fetchSlips(listOf(order))
    }

    /** Prints the app-order receipt; a print already running for the same
     *  order is not started again. */
    fun printReceipt(order: LiteAppOrder, labels: LiteOrderReceipt.Labels) {
        val printer = receiptPrinter ?: return
        if (_receiptPrint.value?.let { it.orderId == order.id && it.state == ReceiptPrint.State.Printing } == true) return
        _receiptPrint.value = ReceiptPrint(order.id, ReceiptPrint.State.Printing)
        scope.launch(Dispatchers.IO) {
            val result = runCatching { printer.print(order, labels) }
            result.exceptionOrNull()?.let { Log.w("LiteFnbOrders", "App order receipt not printed: ${order.order.orderNo}", it) }
            val success = result.getOrDefault(false)
            _receiptPrint.value = ReceiptPrint(order.id, if (success) ReceiptPrint.State.Sent else ReceiptPrint.State.Failed)
        }
    }

    /** Remembers that THIS device answered the order, which is what makes its
     *  chit print here. */
    internal fun markAnswered(id: UUID) {
        synchronized(lock) {
            answeredHere.add(id)
            prefs.edit().putStringSet(KEY_ANSWERED, answeredHere.map { it.toString() }.toSet()).apply()
        }
    }

    /** Prints the kitchen chit for every order this device answered that has
     *  not been printed, is not printing and has not failed. Runs on the poll
     *  beat, so a fresh answer is picked up on the next poll. */
    private fun printDueChits(today: List<LiteAppOrder>) {
        if (chitPrinter == null) return
        val due = synchronized(lock) {
            LiteOrderChit.due(today, answeredHere, printed + printing + _state.value.failedChits)
        }
        for (order in due) queueChit(order)
    }

    private fun queueChit(order: LiteAppOrder) {
        val printer = chitPrinter ?: return
        if (!synchronized(lock) { printing.add(order.id) }) return
        scope.launch {
            val success = printer.print(order)
            synchronized(lock) {
                printing.remove(order.id)
                if (success) {
                    printed.add(order.id)
                    prefs.edit().putStringSet(KEY_PRINTED, printed.map { it.toString() }.toSet()).apply()
                }
            }
            // A failed chit is surfaced, never swallowed; the StateFlow must
            // advance, or the indicator never renders.
            _state.update { s ->
                s.copy(failedChits = if (success) s.failedChits - order.id else s.failedChits + order.id)
            }
        }
    }

    /** Persists the ready-in minutes this device answered with. */
    internal fun rememberReadyIn(id: UUID, minutes: Int) {
        _state.update { s ->
            val next = s.readyIn + (id to minutes)
            prefs.edit().putString(KEY_READY_IN, encodeReadyIn(next)).apply()
            s.copy(readyIn = next)
        }
    }

    /** Shared scaffolding for every per-order call: single-flight guard,
     *  connection guard, busy flag, failure notice and a poll afterwards. */
    private fun orderCall(id: UUID, call: suspend (LiteOrdersConnection) -> Result<*>) {
        if (_state.value.busyOrder != null) return
        _state.update { it.copy(busyOrder = id, notice = null) }
        scope.launch {
            val c = connection()
            val status = _state.value.order(id)?.order?.status
            val result = if (c != null) call(c)
            else Result.failure<Unit>(IllegalStateException(OFFLINE))
            val cause = result.exceptionOrNull()
            val failed = cause != null && cause !is LiteOrderPickedUpException
            failedCall = if (failed && status != null) FailedOrderCall(id, status) else null
            _state.update { it.copy(busyOrder = null, notice = cause?.let(::noticeOf)) }
            // A failed call on a still-new ticket puts it back on the rounds.
            if (failed) rearmUnanswered(id)
            poll() // refetch the server's state after every call
        }
    }

    companion object {
        const val CANNOT_CANCEL_PICKED_UP = "CannotCancelPickedUp"
        const val CASH_NOT_RECORDED = "CashNotRecorded"
        const val NO_CASH_TILL = "NoCashTill"
        const val OFFLINE = "Offline"
        const val POLL_MS = 10_000L

        private const val FEED = "lite-fnb-app-orders"
        private const val KEY_ANSWERED = "answeredHere"
        private const val KEY_CASH = "pendingCashIntents"
        private const val KEY_ENABLED = "enabled"
        private const val KEY_PRINTED = "chitPrinted"
        private const val KEY_READY_IN = "readyIn"
        private const val PREFS = "garnevel.lite.fnb.apporders"
        private const val STATUS_MS = 60_000L
        private const val TICK_MS = 1_000L

        val ALARM = OrderAlarmSettings(sound = AlarmSound.KitchenBell, repeatSeconds = 10)

        private fun uuidOrNull(text: String): UUID? =
            runCatching { UUID.fromString(text) }.getOrNull()

        internal fun noticeOf(e: Throwable): String = when (e) {
            is LiteOrderPickedUpException -> CANNOT_CANCEL_PICKED_UP
            is IOException -> OFFLINE
            else -> e.message?.takeIf { it.isNotBlank() } ?: OFFLINE
        }

        internal fun encodeReadyIn(map: Map<UUID, Int>): String =
            map.entries.joinToString(";") { "${it.key}=${it.value}" }

        internal fun decodeReadyIn(text: String?): Map<UUID, Int> = text
            .orEmpty()
            .split(';')
            .mapNotNull { pair ->
                val parts = pair.split('=')
                if (parts.size != 2) return@mapNotNull null
                val id = runCatching { UUID.fromString(parts[0]) }.getOrNull() ?: return@mapNotNull null
                id to (parts[1].toIntOrNull() ?: return@mapNotNull null)
            }
            .toMap()
    }
}
