package com.garnevel.core.fnbui

/**
 * Controlador de alarma de pedidos entrantes.
 *
 * Es **código de plataforma puro**, sin Compose, dependencia de tiempo del
 * SO ni efectos secundarios — cada operación recibe `nowMs` explícito: así
 * toda la política — ciclo de frecuencia, timeout, snooze, y cancelación
 * programada — se prueba de forma determinista con tiempos sintéticos, sin
 * `delay()` ni un reloj real. Quien muestre o haga sonar la alarma consulta
 * `AlarmPhase`/el snapshot; no gobierna la máquina de estados.
 *
 * Las entradas tienen ciclo de vida propio de la condición
 * (`replaceFeed`/`add`/`acknowledge`/`unacknowledge`), decoupled de la
 * lógica de ringing: sonar, silenciar y olvidar un pedido son tres
 * conceptos distintos.
 */
class OrderAlarmController {

    /**
     * Iteration order is insertion order, which the stable sortedBy keeps for entries with equal
     * waitingSinceMs.
     */
    private val entries = LinkedHashMap<String, AlarmEntry>()

    /** A qué feed pertenece cada entrada — ver [replaceFeed]. */
    private val feedOf = HashMap<String, String>()

    /** Entradas traídas por [add] (un pedido recién entrado), a diferencia
     * de las de [replaceFeed] — solo estas se descartan por completo al
     * acusarlas, en vez de marcarse acusadas. */
    private val transientIds = HashSet<String>()

    /** Ids acusadas que vienen de un feed poll-able ([replaceFeed]): se
     * quedan en [entries] para seguir siendo reportadas por cada poll, pero
     * ya no suenan. */
    private val acknowledged = HashSet<String>()

    /** Entradas que entraron desde el último [tick] (siempre no acusadas
     * al agregarse) y todavía no tuvieron su primer sonido. */
    private val unrung = HashSet<String>()

    private var lastRingAt: Long? = null
    private var snoozeUntil: Long? = null
    private var windowStart: Long? = null

    /**
     * Reemplaza el set de entradas de un feed poll-able: lo que ya no viene
     * lo poda, y lo nuevo entra no acusado. Devuelve `true` si entró un id
     * nuevo no acusado — la misma señal "conviene sonar ahora" de [add],
     * para entradas que vienen de a una.
     * @param feed identificador del feed — cada poll solo reemplaza el set
     * de SU feed, nunca el de otro.
     */
    fun replaceFeed(feed: String, orders: List<AlarmOrder>, nowMs: Long): Boolean {
        val wanted = orders.mapTo(HashSet()) { it.id }
        // The loop runs over a copied key list, so forget can remove from feedOf while iterating.
        for (id in feedOf.filterValues { it == feed }.keys.toList()) {
            if (id !in wanted) forget(id)
        }
        var hasNew = false
        for (order in orders) {
            val existing = entries[order.id]
            if (existing != null) {
                // An existing id keeps its waitingSinceMs, its feed and its ack state. Only the
                // payload changes, so it does not ring again.
                entries[order.id] = existing.copy(order = order)
                continue
            }
            entries[order.id] = AlarmEntry(order, firstSeenMs = nowMs)
            feedOf[order.id] = feed
            if (order.id !in acknowledged) {
                unrung.add(order.id)
                hasNew = true
            }
        }
        return hasNew
    }

    /**
     * Agrega (o actualiza) una entrada transitoria — un pedido recién
     * entrado que no viene de un poll. Devuelve `true` si no estaba ya
     * visible y no acusada: conviene sonar ahora.
     */
    fun add(feed: String, order: AlarmOrder, nowMs: Long): Boolean {
        val existing = entries[order.id]
        // An acknowledged id re-added here is forgotten and rebuilt, with a new waitingSinceMs; an
        // id that came from a feed stays a feed entry instead of becoming transient.
        if (existing != null && order.id !in acknowledged) {
            // Ya está en la cola, solo cambió el payload — no suena otra vez.
            entries[order.id] = existing.copy(order = order)
            return false
        }
        // Entrada nueva, o estaba acusada: se reemplaza por completo y
        // vuelve a sonar.
        val fromFeed = existing != null && order.id !in transientIds
        forget(order.id)
        entries[order.id] = AlarmEntry(order, firstSeenMs = nowMs)
        feedOf[order.id] = feed
        if (!fromFeed) transientIds.add(order.id)
        unrung.add(order.id)
        return true
    }

    /** Local ack (see [transientIds] for the feed/transient distinction).
     * No-op if `id` was never added or already fully forgotten. */
    fun acknowledge(id: String) {
        if (!entries.containsKey(id)) return
        if (id in transientIds) {
            forget(id)
        } else {
            acknowledged.add(id)
        }
        unrung.remove(id)
    }

    /** Undoes a local ack for a feed-sourced entry and clears the last ring
     * time, so the repeat cycle may ring again right away. No-op if `id`
     * was never acknowledged. */
    fun unacknowledge(id: String) {
        // With no last ring time, the repeat check passes and the next tick can ring.
        if (acknowledged.remove(id)) lastRingAt = null
    }

    fun snooze(nowMs: Long, forMs: Long = SNOOZE_MS) {
        // A new snooze replaces the previous one, even when it ends earlier.
        snoozeUntil = nowMs + forMs
    }

    /**
     * Programmatic dismissal: ends the snooze window at [nowMs], so it no
     * longer blocks the next ring and the snapshot phase stops being
     * `Snoozed`. Never touches acknowledged state: a new order arriving
     * after this must still sound. No-op when no snooze was set.
     */
    fun cancelSnooze(nowMs: Long) {
        // Setting the snooze to nowMs rather than null makes the next tick take the snooze-expiry
        // branch, which rings at once unless the duration is Once or the window has timed out.
        if (snoozeUntil != null) snoozeUntil = nowMs
    }

    /**
     * Advances the controller to [nowMs] and reports whether the alarm
     * should ring at this instant — a single tone — under the configured
     * cycle: a new unrung order always rings and restarts the window;
     * otherwise snooze, the `Once` duration, the timeout and the repeat
     * interval decide.
     */
    fun tick(nowMs: Long, settings: OrderAlarmSettings): Boolean {
        val active = activeIds(settings)
        // With nothing active, the cycle resets fully, and the next order starts with a fresh
        // window and no snooze.
        if (active.isEmpty()) {
            unrung.clear()
            snoozeUntil = null
            lastRingAt = null
            windowStart = null
            return false
        }
        val hasUnseen = unrung.any { it in active }
        // Marks are consumed on every tick, including those of entries that the settings mute.
        // Such an entry will not count as new later.
        unrung.clear()
        // A new arrival overrides any snooze and restarts the window, so the three-minute timeout
        // counts from the latest new order.
        if (hasUnseen) {
            snoozeUntil = null
            windowStart = nowMs
            lastRingAt = nowMs
            return true
        }
        // The window can be null here, for example after unacknowledge, so the timeout starts
        // counting from this tick.
        if (windowStart == null) windowStart = nowMs
        val snoozed = snoozeUntil
        if (snoozed != null) {
            if (nowMs < snoozed) return false
            snoozeUntil = null
            // When a snooze expires, the alarm rings immediately instead of waiting out the repeat
            // interval.
            if (settings.duration != AlarmDuration.Once && !timedOut(nowMs, settings)) {
                lastRingAt = nowMs
                return true
            }
            return false
        }
        if (settings.duration == AlarmDuration.Once || timedOut(nowMs, settings)) return false
        val last = lastRingAt
        // For example, with repeatSeconds 30 and a last ring at 10_000, the next ring is allowed
        // from 40_000.
        if (last != null && nowMs - last < settings.repeatSeconds * 1000L) return false
        lastRingAt = nowMs
        return true
    }

    /**
     * Advances the controller to [nowMs] under the configured cycle and,
     * iff it's time for a ring, reports **which** orders rang: sorted by
     * their own wait start (oldest first, not arrival order) and split into
     * the orders not rung before (`unseen`) and the full visible `active`
     * set.
     *
     * Null when the alarm stays silent (inactive, snoozed, timed out, or
     * between repeats). Consumes the pending-unseen mark exactly like
     * [tick].
     */
    fun tickRing(nowMs: Long, settings: OrderAlarmSettings): AlarmRing? {
        val active = activeIds(settings)
        val unseen = unrung.filterTo(HashSet()) { it in active }
        // Capture the unseen ids before tick runs, because tick clears unrung and they could not
        // be recovered afterwards.
        if (!tick(nowMs, settings)) return null
        val activeOrders = entries.values
            .filter { it.order.id in active }
            .sortedBy { it.waitingSinceMs }
            .map { it.order }
        return AlarmRing(
            arrivals = activeOrders.filter { it.id in unseen },
            waiting = activeOrders,
        )
    }

    /** Current state for the UI at [nowMs] — the banner/messaging surface. */
    fun snapshot(nowMs: Long, settings: OrderAlarmSettings): OrderAlarmSnapshot {
        val active = activeIds(settings)
        if (active.isEmpty()) {
            return OrderAlarmSnapshot()
        }

        val orders = entries.values
            .filter { it.order.id in active }
            .sortedBy { it.waitingSinceMs }

        // A snooze that has already expired is treated as no snooze, even before tick clears it.
        val snoozed = snoozeUntil?.takeIf { it > nowMs }
        val phase = when {
            snoozed != null -> AlarmPhase.Snoozed
            settings.duration == AlarmDuration.Once -> AlarmPhase.RangOnce
            timedOut(nowMs, settings) -> AlarmPhase.TimedOut
            else -> AlarmPhase.Ringing
        }
        val nextRingAt = if (phase == AlarmPhase.Ringing) {
            // If the alarm has not rung yet, the next ring is due now. For example, a last ring at
            // 10_000 with repeatSeconds 30 gives 40_000.
            lastRingAt?.let { it + settings.repeatSeconds * 1000L } ?: nowMs
        } else {
            null
        }
        return OrderAlarmSnapshot(
            waiting = orders,
            phase = phase,
            snoozeUntilMs = snoozed,
            nextRingAtMs = nextRingAt,
        )
    }

    /** Whether anything at all is still tracked (acknowledged or not). */
    val hasEntries: Boolean get() = entries.isNotEmpty()

    private fun timedOut(nowMs: Long, settings: OrderAlarmSettings): Boolean {
        if (settings.duration != AlarmDuration.ThreeMinutes) return false
        // Without a window there is no timeout. For example, a window started at 0 times out at
        // 180_000.
        val start = windowStart ?: return false
        return nowMs - start >= THREE_MINUTES_MS
    }

    /**
     * An entry is active only if it is not acknowledged and its source rings under the current
     * settings.
     */
    private fun activeIds(settings: OrderAlarmSettings): Set<String> =
        entries.values
            .asSequence()
            .filter { it.order.id !in acknowledged && settings.rings(it.order.source) }
            .mapTo(HashSet()) { it.order.id }

    /**
     * Every set is cleared, so an id that is re-added starts from a clean state.
     */
    private fun forget(id: String) {
        entries.remove(id)
        feedOf.remove(id)
        transientIds.remove(id)
        acknowledged.remove(id)
        unrung.remove(id)
    }

    companion object {
        const val SNOOZE_MS = 60_000L
        const val THREE_MINUTES_MS = 180_000L
    }
}
