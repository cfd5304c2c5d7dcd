package com.garnevel.core.fnbui.onlineprint

import com.garnevel.core.model.OrderRequest
import com.garnevel.core.model.OrderRequestStatus
import java.util.UUID

/** Persistent record of which online orders were answered here, which were claimed for
 *  auto-print, and when their slip and kitchen chit were printed. */
class OnlinePrintLedger(
    private val kv: PrintKeyValue,
    private val clock: () -> Long = System::currentTimeMillis,
    private val counterName: () -> String = { "" },
) {
    /** Guards every read and write of the sets and maps below. */
    private val lock = Any()

    private val answered: MutableSet<UUID>
    private val claimed: MutableSet<UUID>
    private val slips: MutableMap<UUID, PrintStamp>
    private val chits: MutableMap<UUID, PrintStamp>

    // Loaded once at construction. Later changes made to the store by another instance are not
    // seen here.
    init {
        answered = ids(kv.getStringSet(K_ANSWERED))
        claimed = ids(kv.getStringSet(K_CLAIMED))
        slips = stamps(kv.getStringSet(K_SLIPS))
        chits = stamps(kv.getStringSet(K_CHITS))
    }

    /** Whether this request was answered here. */
    fun isAnswered(id: UUID): Boolean = synchronized(lock) { id in answered }

    /** Record that the cashier answered this request. Membership-guarded write so a re-emitted
     *  entry costs no prefs write. */
    fun markAnswered(id: UUID) = synchronized(lock) {
        if (answered.add(id)) kv.putStringSet(K_ANSWERED, answered.mapTo(mutableSetOf()) { it.toString() })
    }

    /** Atomically claims the orders among [orders] that are answered, not yet claimed and in a
     *  printable state. Returns the newly claimed orders. */
    fun claimDue(orders: List<OrderRequest>): List<OrderRequest> = synchronized(lock) {
        // Filtering and claiming happen under one lock, so two concurrent calls never both return
        // the same order. An id repeated within the given orders is returned once per occurrence.
        val due = orders.filter { it.orderRequestId in answered && it.orderRequestId !in claimed && it.status in PRINTABLE }
        if (due.isNotEmpty()) {
            claimed.addAll(due.map { it.orderRequestId })
            kv.putStringSet(K_CLAIMED, claimed.mapTo(mutableSetOf()) { it.toString() })
        }
        due
    }

    /** Slip print record. */
    fun slipStamp(id: UUID): PrintStamp? = synchronized(lock) { slips[id] }
    /** Kitchen chit print record. */
    fun chitStamp(id: UUID): PrintStamp? = synchronized(lock) { chits[id] }

    // Overwrites any earlier stamp, so only the latest print time and counter are kept.
    fun recordSlip(id: UUID) = synchronized(lock) {
        slips[id] = PrintStamp(clock(), counterName())
        kv.putStringSet(K_SLIPS, encode(slips))
    }

    fun recordChit(id: UUID) = synchronized(lock) {
        chits[id] = PrintStamp(clock(), counterName())
        kv.putStringSet(K_CHITS, encode(chits))
    }

    /** Drop memory for orders not in [todayIds]. */
    fun retain(todayIds: Set<UUID>) {
        synchronized(lock) {
            if (todayIds.isEmpty()) return // an empty snapshot leaves the ledger untouched
            // All four collections are pruned first, and then only the ones that changed are
            // rewritten.
            val answeredChanged = answered.retainAll(todayIds)
            val claimedChanged = claimed.retainAll(todayIds)
            // Retaining on the keys view also removes the matching map entries.
            val slipsChanged = slips.keys.retainAll(todayIds)
            val chitsChanged = chits.keys.retainAll(todayIds)
            if (answeredChanged) kv.putStringSet(K_ANSWERED, answered.mapTo(mutableSetOf()) { it.toString() })
            if (claimedChanged) kv.putStringSet(K_CLAIMED, claimed.mapTo(mutableSetOf()) { it.toString() })
            if (slipsChanged) kv.putStringSet(K_SLIPS, encode(slips))
            if (chitsChanged) kv.putStringSet(K_CHITS, encode(chits))
        }
    }

    companion object {
        private const val K_ANSWERED = "answeredHere"
        private const val K_CLAIMED = "autoPrinted"
        private const val K_SLIPS = "slipStamps"
        private const val K_CHITS = "chitStamps"

        /** Statuses whose orders are due for auto-print. */
        val PRINTABLE = setOf(OrderRequestStatus.Accepted, OrderRequestStatus.Preparing)

        /**
         * Unparseable ids are dropped here, so they disappear from the store on the next write of
         * that set.
         */
        private fun ids(raw: Set<String>): MutableSet<UUID> =
            raw.mapNotNullTo(mutableSetOf()) { runCatching { UUID.fromString(it) }.getOrNull() }

        // Entries are "id|atMillis|counter"; malformed ones are skipped.
        private fun stamps(raw: Set<String>): MutableMap<UUID, PrintStamp> {
            val out = mutableMapOf<UUID, PrintStamp>()
            for (s in raw) {
                // A limit of 3 keeps any further '|' inside the counter, e.g. "id|42|A|B" gives
                // counter "A|B".
                val parts = s.split('|', limit = 3)
                if (parts.size < 2) continue
                val id = runCatching { UUID.fromString(parts[0]) }.getOrNull() ?: continue
                val at = parts[1].toLongOrNull() ?: continue
                // A two-part entry reads back with an empty counter.
                out[id] = PrintStamp(at, if (parts.size > 2) parts[2] else "")
            }
            return out
        }

        /**
         * A '|' in the counter becomes a space so the entry splits back into the same three
         * fields, e.g. counter "A|B" is stored and read back as "A B".
         */
        private fun encode(map: Map<UUID, PrintStamp>): Set<String> =
            map.mapTo(mutableSetOf()) { (id, s) -> "$id|${s.atMillis}|${s.counter.replace('|', ' ')}" }
    }
}
