package com.garnevel.retail.lite.apporders

import android.content.Context
import android.util.Log
import com.garnevel.core.fnbui.OrderAlarmPlayer
import com.garnevel.core.fnbui.OrderAlarmSettings
import com.garnevel.core.fnbui.deliveryasks.DeliveryAsksApi
import com.garnevel.core.fnbui.deliveryasks.DeliveryAsksHub
import com.garnevel.core.fnbui.deliveryasks.DeliveryAsksSource
import com.garnevel.core.khaimedia.CounterChatAlerts
import com.garnevel.core.khaimedia.MediaApi
import com.garnevel.core.liteui.LiteOnlineSeen
import com.garnevel.core.liteui.LiteOnlineSeenStore
import com.garnevel.core.model.OrderRequest
import com.garnevel.retail.lite.R
import java.time.LocalTime
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * App orders for Lite: polls the store's online orders, keeps the app-order
 * settings, drives the order alarm and drains the outbox of till calls and
 * handovers.
 *
 * Foreground-gated: [setForeground] starts and stops the order poll, the settings
 * re-read and the alarm tick.
 */
class AppOrdersHub(
    context: Context,
    private val scope: CoroutineScope,
    private val clients: () -> AppOrderClients?,
    /** Who a handover is recorded against. */
    internal val staff: () -> String?,
    private val outbox: AppOrderOutbox,
    private val alarm: AppOrderAlarm = AppOrderAlarm(ALARM),
    private val clock: () -> Long = CurrentTimeMillis,
) {
    private val prefs = context.applicationContext.getSharedPreferences(
        "garnevel.lite.apporders",
        Context.MODE_PRIVATE,
    )

    /** Plays the order alarm. */
    private val player = OrderAlarmPlayer(context, scope)
    private val chatAlerts = CounterChatAlerts(scope)

    private val seenStore = LiteOnlineSeenStore(context)
    private val _state = MutableStateFlow(
        AppOrdersState(
            enabled = prefs.getBoolean(KEY_ENABLED, false),
            pendingHandovers = outbox.pendingHandovers(),
            refusedHandovers = outbox.refusedHandovers(),
            seen = seenStore.load(),
        ),
    )
    val state: StateFlow<AppOrdersState> = _state.asStateFlow()

    /** Media client; null while not set up. */
    fun media(): MediaApi? = clients()?.media

    fun settlementConnection(): AppOrderClients? = clients()

    fun settlementStaff(): String = staff() ?: ""

    /**
     * Marks the Needs You keys as seen: of one order, or of every order when
     * [orderRequestId] is null.
     */
    fun markSeen(orderRequestId: UUID? = null) {
        val keys = AppOrderLogic.needsYouKeys(
            _state.value.orders.filter { orderRequestId == null || it.orderRequestId == orderRequestId },
        )
        // With no keys to mark there is no state change and no disk write.
        if (keys.isEmpty()) return
        var saved: List<String>? = null
        _state.update {
            val seen = LiteOnlineSeen.remember(it.seen, keys)
            // remember hands back the same list when no key is new. In that case the state is left
            // as is and saved stays null, so nothing is written.
            if (seen === it.seen) it else it.copy(seen = seen).also { updated -> saved = updated.seen }
        }
        // Disk write outside the state update loop.
        saved?.let(seenStore::save)
    }

    // -- Loop ----------------------------------------------------------------

    private var loop: Job? = null
    private var foreground = false

    /** Foreground on: re-read settings and drain the outbox; then (re)start or stop the loop. */
    fun setForeground(value: Boolean) {
        foreground = value
        if (value) {
            refreshSettings()
            scope.launch { drainOutbox() }
        }
        restartLoop()
    }

    /** One coroutine ticking once a second: poll, drain, re-read settings, drive the alarm. */
    private fun restartLoop() {
        // The loop runs only while both foreground and enabled hold. Losing either cancels it and
        // clears the delivery asks.
        if (!foreground || !_state.value.enabled) {
            loop?.cancel()
            loop = null
            deliveryAsks.clear()
            return
        }
        // applySettings calls this after every settings read, so a running loop is left alone
        // instead of being launched a second time.
        if (loop?.isActive == true) return
        loop = scope.launch {
            // lastPoll starts at 0, so the first tick polls at once. lastSettings starts at now
            // because setForeground has just re-read settings, so the next re-read comes
            // SETTINGS_MS later.
            var lastPoll = 0L
            var lastSettings = clock()
            while (isActive) {
                val now = clock()
                // With TICK_MS at 1 s and POLL_MS at 10 s, this runs about every tenth tick. A
                // slow poll delays the whole loop, because the checks are elapsed-time based
                // rather than tick counts.
                if (now - lastPoll >= POLL_MS) {
                    poll()
                    // Delivery asks poll on the same cadence, behind the same foreground gate.
                    deliveryAsks.poll()
                    drainOutbox()
                    lastPoll = now
                }
                if (now - lastSettings >= SETTINGS_MS) {
                    refreshSettings()
                    lastSettings = now
                }
                // Delivery asks can ring on their own, alongside the order alarm.
                val askRing = deliveryAsks.ringDue(now)
                // ringDue runs on the line above, so it is evaluated on every tick. Written inline
                // after the ||, it would be skipped whenever the order alarm already rang.
                if (alarm.tick(now) || askRing) {
                    val local = LocalTime.now()
                    // The second argument is minutes since local midnight; at 14:30 it is 14 * 60
                    // + 30 = 870.
                    player.play(ALARM, local.hour * 60 + local.minute)
                }
                // Republish the banner every tick so it follows the alarm's clock.
                publishBanner(now)
                delay(TICK_MS)
            }
        }
    }

    /**
     * Delivery asks, polled by this hub's loop; see [DeliveryAsksHub].
     */
    val deliveryAsks = DeliveryAsksHub(
        scope = scope,
        source = {
            val c = clients()
            val api = c?.lite as? DeliveryAsksApi
            if (c == null || api == null) null else DeliveryAsksSource(c.storeId, api)
        },
        clock = clock,
    )

    /** Poll now, outside the loop's cadence. */
    fun refresh() {
        scope.launch { poll() }
    }

    // Polls come from the loop, refresh, order calls and handovers. The lock makes them run one at
    // a time, so an older result can't overwrite a newer one.
    private val polling = Mutex()
    private suspend fun poll() {
        polling.withLock {
            val c = clients() ?: return
            val orders = c.orders.today(c.storeId)
            // A failed read keeps the last order list and only flags offline.
            if (orders == null) {
                _state.update { it.copy(offline = true) }
                return
            }
            // Only this store's online orders are kept, newest request first.
            val online = orders.filter { AppOrderLogic.isOnline(it) && it.storeId == c.storeId }
                .sortedWith(OrdersByMadeDescending<OrderRequest>())
            _state.update { it.copy(orders = online, updatedAtMs = clock(), offline = false, loaded = true) }
            // Counter chat unread counts ride the order poll.
            chatAlerts.observe(online.associate { it.orderRequestId.toString() to (it.chat?.unread ?: 0) })
            alarm.update(AppOrderLogic.ringing(online), clock())
            publishBanner(clock())
        }
    }

    /** Publishes the alarm's banner as orders; the state only changes when the
     *  banner or the sale hold did. */
    private fun publishBanner(nowMs: Long) {
        // Banner entries that aren't UUIDs are dropped here. Entries not in the current order list
        // are dropped below.
        val banner = alarm.banner(nowMs).mapNotNull { orderLookup ->
            runCatching { UUID.fromString(orderLookup) }.getOrNull()
        }
        _state.update { s ->
            val resolved = banner.mapNotNull { id -> s.orders.firstOrNull { o -> o.orderRequestId == id } }
            // Returning the same state on an unchanged tick means nothing is emitted, even though
            // this runs every second.
            if (resolved == s.banner && s.heldForSale == alarm.heldForSale) {
                s
            } else {
                s.copy(banner = resolved, heldForSale = alarm.heldForSale)
            }
        }
    }

    fun refreshSettings() {
        scope.launch {
            val c = clients() ?: return@launch
            c.lite.settings(c.storeId)
                .onSuccess { applySettings(it) }
                .onFailure { t -> _state.update { it.copy(settingsError = t.message) } }
        }
    }

    private fun applySettings(settings: LiteAppOrderSettings) {
        // Stored so the next start knows whether app orders are enabled before settings arrive.
        prefs.edit().putBoolean(KEY_ENABLED, settings.enabled).apply()
        _state.update { it.copy(enabled = settings.enabled, settings = settings, settingsError = null) }
        // Enabling starts the loop; disabling stops it and clears delivery asks.
        restartLoop()
    }

    // -- Settings verbs --------------------------------------------------------

    /** Save settings; [onDone] gets the refusal, or null on success. */
    fun save(body: LiteAppOrderSave, onDone: (LiteAppOrderRefused?) -> Unit = {}) {
        settingsCall(onDone) { c ->
            c.saveAppOrders(body)
                .recoverCatching { t -> throw (t as? LiteAppOrderRefused ?: LiteAppOrderRefused("Offline")) }
        }
    }

    /** Upload the payment QR image. */
    fun uploadQr(image: ByteArray, mimeType: String, onDone: (LiteAppOrderRefused?) -> Unit = {}) {
        settingsCall(onDone) { c ->
            uploadQrSettings(c, image, mimeType)
                .recoverCatching { t -> throw (t as? LiteAppOrderRefused ?: LiteAppOrderRefused("Offline")) }
        }
    }

    /** Pause app orders for this store. */
    fun pause() = settingsCall { c ->
        c.pauseAppOrders()
    }

    /** Resume app orders for this store. */
    fun resume() = settingsCall { c ->
        c.resumeAppOrders()
    }

    private fun settingsCall(
        onDone: (LiteAppOrderRefused?) -> Unit = {},
        call: suspend (AppOrderClients) -> Result<LiteAppOrderSettings>,
    ) {
        // Only one settings call at a time. A call made while saving is dropped and its onDone is
        // never invoked.
        if (_state.value.saving) return
        _state.update { it.copy(saving = true, settingsError = null) }
        scope.launch {
            // Without clients, the failure reaches onDone as a LiteAppOrderRefused("Offline").
            val result = clients()?.let { call(it) } ?: Result.failure(IllegalStateException("Not set up"))
            _state.update { it.copy(saving = false) }
            result.onSuccess {
                applySettings(it)
                onDone(null)
            }.onFailure { t ->
                _state.update { it.copy(settingsError = t.message) }
                // Any failure that isn't already a refusal is reported as "Offline".
                onDone(t as? LiteAppOrderRefused ?: LiteAppOrderRefused("Offline"))
            }
        }
    }

    // -- Till ------------------------------------------------------------------

    /** The till opened: queue a till call once per till while app orders are enabled. */
    fun onTillOpened(tillId: UUID) {
        _state.update { it.copy(tillOpen = true) }
        // tillOpen is set even when disabled. The stored till id makes the open call go out once
        // per till, also across restarts.
        if (!_state.value.enabled || prefs.getString(KEY_OPEN_TILL, null) == tillId.toString()) return
        val c = clients() ?: return
        // The till id is stored only once clients exist, so a later open of the same till can
        // still queue the call.
        prefs.edit().putString(KEY_OPEN_TILL, tillId.toString()).apply()
        outbox.add(AppOrderOutboxItem.Till(c.storeId, open = true))
        scope.launch {
            drainOutbox()
            // Re-read settings once the till call has drained.
            refreshSettings()
        }
    }

    fun onTillClosed() {
        _state.update { it.copy(tillOpen = false) }
        // The key is cleared even when disabled, so reopening a till always queues a fresh open
        // call.
        prefs.edit().remove(KEY_OPEN_TILL).apply()
        if (!_state.value.enabled) return
        val c = clients() ?: return
        outbox.add(AppOrderOutboxItem.Till(c.storeId, open = false))
        scope.launch {
            drainOutbox()
            refreshSettings()
        }
    }

    // -- Alarm events ------------------------------------------------------------

    /** An order's detail was opened: tell the alarm and mark the order seen. */
    fun opened(orderRequestId: UUID) {
        alarm.opened(orderRequestId)
        markSeen(orderRequestId)
        publishBanner(clock())
    }

    /** The detail hid without an answer: unanswered. */
    fun closed(orderRequestId: UUID) {
        // An order no longer in the polled list is ignored.
        val order = _state.value.order(orderRequestId) ?: return
        if (AppOrderLogic.stage(order) != AppOrderStage.New) return // only a New order is unanswered
        alarm.unanswered(orderRequestId)
        publishBanner(clock())
    }

    /** Defers the alarm until after the current sale. */
    fun afterThisSale() {
        alarm.afterThisSale()
        publishBanner(clock())
    }

    /** A sale completed; tell the alarm. */
    fun saleCompleted() {
        alarm.saleCompleted(clock())
        publishBanner(clock())
    }

    // -- Order verbs ----------------------------------------------------------

    fun answer(order: OrderRequest, answers: Map<UUID, LineAnswer>, onDone: (Boolean) -> Unit = {}) = orderCall(order.orderRequestId, onDone) { it.answerOrder(order, answers, this) }

    /** Decline the whole order with [reason], then apply the reason's follow-up. */
    fun cantDo(order: OrderRequest, reason: CantReason, onDone: (Boolean) -> Unit = {}) = orderCall(
        order.orderRequestId,
        onDone,
    ) { c ->
        runCatching {
            c.khai.reject(order.orderRequestId, reason.code, "", emptySet())
        }.onSuccess {
            // Follow-ups once the decline went through; their outcome doesn't
            // change the decline's result.
            when (reason) {
                // A too-busy decline also pauses app orders; a successful pause applies the
                // returned settings.
                CantReason.TooBusy -> c.pauseAppOrders().onSuccess(::applySettings)

                CantReason.ClosingNow -> {
                    // A closing-now decline queues a till-closed call and drains it before
                    // re-reading settings.
                    outbox.add(AppOrderOutboxItem.Till(c.storeId, open = false))
                    drainOutbox()
                    refreshSettings()
                }

                CantReason.LooksWrong -> Unit
            }
        }
    }

    /** Toggles a line's packed tick for an order. */
    fun togglePacked(orderRequestId: UUID, lineId: UUID) {
        _state.update {
            val packed = it.packed[orderRequestId].orEmpty()
            val next = if (lineId in packed) packed - lineId else packed + lineId
            it.copy(packed = it.packed + (orderRequestId to next))
        }
    }

    fun ready(order: OrderRequest, onDone: (Boolean) -> Unit = {}) = orderCall(order.orderRequestId, onDone) { it.markOrderReady(order) }

    /** Marks the order's payment as received. */
    fun paymentReceived(order: OrderRequest, onDone: (Boolean) -> Unit = {}) = orderCall(
        order.orderRequestId,
        onDone,
    ) { c ->
        c.receivePayment(order, this)
    }

    /** The payment slip bytes; null when unavailable. */
    suspend fun paymentSlip(orderRequestId: UUID): ByteArray? = clients()?.orders?.paymentSlip(orderRequestId)

    /**
     * Re-reads the order before a handover is charged: null when it may be
     * charged, otherwise the [R.string] to refuse with. A failed re-read refuses.
     */
    suspend fun checkHandover(order: OrderRequest): Int? {
        val c = clients() ?: return R.string.ao_check_order_offline
        // A failed re-read refuses with the offline message rather than allowing the charge.
        val fresh = c.orders.get(order.orderRequestId) ?: return R.string.ao_check_order_offline
        // The handover is refused when one for this order is already queued. It is also refused
        // when the store, items, total or payment differ from what the cashier saw.
        if (fresh.storeId == c.storeId &&
            order.orderRequestId !in outbox.pendingHandovers() &&
            AppOrderLogic.canChargeHandover(fresh) &&
            fresh.items == order.items &&
            fresh.grandTotal.compareTo(order.grandTotal) == 0 &&
            AppOrderLogic.handoverPayment(fresh) == AppOrderLogic.handoverPayment(order)
        ) {
            return null
        }
        return R.string.ao_check_order_changed
    }

    /** Marks a ready order as delivered. */
    fun delivered(order: OrderRequest, onDone: (Boolean) -> Unit = {}) = orderCall(order.orderRequestId, onDone) { it.deliverOrder(order) }

    /** Queues the handover record, then drains the outbox and re-polls. */
    fun recordHandover(order: OrderRequest, receiptNo: String) {
        // Queued before any network call so the record waits in the outbox until drained.
        // Publishing first shows it as pending at once.
        outbox.add(AppOrderOutboxItem.Handover(order.orderRequestId, receiptNo, staff()))
        publishHandovers()
        scope.launch {
            drainOutbox()
            poll()
        }
    }

    /** Retries a refused handover, then drains the outbox and re-polls. */
    fun retryHandover(id: UUID) {
        scope.launch {
            outbox.retry(id)
            drainOutbox()
            poll()
        }
    }

    fun clearNotice() {
        _state.update { it.copy(notice = null) }
    }

    private fun orderCall(
        id: UUID,
        onDone: (Boolean) -> Unit,
        call: suspend (AppOrderClients) -> Result<*>,
    ) {
        // Only one order call at a time. A second call while one is busy is dropped and its onDone
        // is never invoked.
        if (_state.value.busyOrder != null) return
        _state.update { it.copy(busyOrder = id, notice = null) }
        scope.launch {
            val result = clients()?.let { call(it) } ?: Result.failure<Unit>(IllegalStateException("Offline"))
            _state.update { it.copy(busyOrder = null, notice = result.exceptionOrNull()?.message) }
            // Re-poll after any outcome so the list shows the server's state.
            if (result.isFailure) closed(id)
            poll()
            onDone(result.isSuccess)
        }
    }

    private suspend fun drainOutbox() {
        val c = clients() ?: return
        val refused = outbox.drain(c.lite)
        // Refused items are only logged here; publishHandovers exposes them as refusedHandovers
        // for retry.
        refused.forEach { (item, refusal) -> Log.w(TAG, "app order call refused: $item ${refusal.reason}") }
        publishHandovers()
    }

    private fun publishHandovers() {
        _state.update {
            it.copy(
                pendingHandovers = outbox.pendingHandovers(),
                refusedHandovers = outbox.refusedHandovers(),
            )
        }
    }

    companion object {
        private const val TAG = "LiteAppOrders"
        private const val KEY_ENABLED = "enabled"
        private const val KEY_OPEN_TILL = "openTill"

        /** Alarm settings for app orders. */
        val ALARM = OrderAlarmSettings(repeatSeconds = 10)

        /** Khai's reject code for an order whose ingredients ran out. */
        const val ALL_OUT_CODE = "IngredientFinished"

        const val OFFLINE = "Offline"
        const val POLL_MS = 10_000L
        private const val SETTINGS_MS = 60_000L
        private const val TICK_MS = 1_000L
    }
}
