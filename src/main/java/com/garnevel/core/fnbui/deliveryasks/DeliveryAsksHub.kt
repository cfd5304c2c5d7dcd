package com.garnevel.core.fnbui.deliveryasks

import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Holds the live [DeliveryAsksState].
 *
 * Every operation is a [MutableStateFlow.update] on the whole state, so concurrent writers can never
 * clobber one another's half of it.
 */
class DeliveryAsksHub(
    private val scope: CoroutineScope,
    /**
     * Read on every call rather than captured; a null value means there is nothing to poll or answer
     * against.
     */
    private val source: () -> DeliveryAsksSource?,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    private val _state = MutableStateFlow(DeliveryAsksState())

    /** The shared asks model. */
    val state: StateFlow<DeliveryAsksState> = _state.asStateFlow()

    /** The last moment the chime was due, used to space out repeats in [ringDue]. */
    private var lastRing: Long? = null

    /**
     * Fetch once and apply. A failed fetch leaves the current asks in place.
     */
    suspend fun poll() {
        val s = source() ?: return
        s.api.deliveryAsks(s.storeId).getOrNull()?.let { apply(it) }
    }

    /**
     * Poll without the caller waiting on the network.
     */
    fun refresh() {
        scope.launch { poll() }
    }

    /**
     * Replace the list, drop hidden ids that are no longer in it, and settle which ask the panel shows.
     */
    internal fun apply(asks: List<DeliveryAsk>) {
        // Read once outside update, whose block can rerun when another writer gets in first; every
        // retry then judges against the same moment.
        val now = clock()
        _state.update { state ->
            val ids = asks.map { it.id }.toSet()
            // Keep only hidden ids still listed, so the set never outgrows the list and an id that
            // leaves and later returns is no longer hidden.
            val hidden = state.hidden.filterTo(mutableSetOf()) { it in ids }
            val opened = DeliveryAskLogic.toShow(asks, now, state.openId, hidden)
            state.copy(asks = asks, openId = opened?.id, hidden = hidden)
        }
    }

    /**
     * Whether the chime should sound at [nowMs], and settles the repeat cadence as a side effect:
     *  * nothing to ring for forgets the last ring, so the next ask rings immediately;
     *  * otherwise it rings if there has never been one, or if the last is at least ten seconds old.
     */
    fun ringDue(nowMs: Long = clock()): Boolean {
        if (!DeliveryAskLogic.shouldRing(_state.value.asks, nowMs)) {
            lastRing = null
            return false
        }
        val last = lastRing
        // Example: last ring at 1_000 ms and now 9_000 gives 8_000 < 10_000, so it stays silent;
        // at 11_000 it rings and becomes the new last.
        if (last != null && nowMs - last < DeliveryAskLogic.RING_EVERY_MS) return false
        lastRing = nowMs
        return true
    }

    /** Forget everything. */
    fun clear() {
        lastRing = null
        _state.value = DeliveryAsksState()
    }

    /**
     * Close the open card and open the next ask, if any.
     */
    fun hide() {
        _state.update { state ->
            val id = state.openId ?: return@update state
            val surfaced = state.ask(id)?.openAt(clock()) == true
            // Only an ask that is open at this moment is remembered as hidden; otherwise it is left out of
            // the next pick.
            val hidden = if (surfaced) state.hidden + id else state.hidden
            val cleared = state.copy(openId = null, hidden = hidden, notice = null)
            // Pick the next ask to open from scratch.
            val next = DeliveryAskLogic.toShow(
                asks = cleared.asks.filter { surfaced || it.id != id },
                nowMs = clock(),
                openId = null,
                hidden = hidden,
            )
            cleared.copy(openId = next?.id)
        }
    }

    /**
     * Open one ask's card, taking it off the hidden list.
     */
    fun show(id: UUID) {
        _state.update { it.copy(openId = id, hidden = it.hidden - id, notice = null) }
    }

    /** Answer the ask the cashier is looking at. */
    fun answer(id: UUID, deliver: Boolean, feeSen: Int?, etaMinutes: Int?) {
        // Only one answer may be in flight; while busyId is set, further calls are ignored,
        // whatever id they carry.
        if (_state.value.busyId != null) return
        val s = source()
        if (s == null) {
            // There is nothing to answer through; say so rather than doing nothing.
            _state.update { it.copy(notice = "Offline") }
            return
        }
        // Marked busy before launching, so a second call arriving while the request runs returns
        // at the guard.
        _state.update { it.copy(busyId = id, notice = null) }
        scope.launch {
            val result = s.api.answerDeliveryAsk(id, deliver, feeSen, etaMinutes)
            // Success swaps in the returned ask by id, keeping list order; failure keeps the list
            // and shows the refusal reason, or "Offline" for any other error.
            _state.update { state ->
                state.copy(
                    asks = result.getOrNull()?.let { resolved -> state.asks.map { if (it.id == id) resolved else it } }
                        ?: state.asks,
                    busyId = null,
                    notice = result.exceptionOrNull()?.let { (it as? DeliveryAskRefused)?.reason ?: "Offline" },
                )
            }
            // A failed answer may leave the list stale; fetch it again.
            if (result.isFailure) poll()
        }
    }
}
