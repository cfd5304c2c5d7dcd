package com.garnevel.core.data

import com.garnevel.core.data.db.GarneVelDatabase
import com.garnevel.core.data.db.UpsellMirrorQueries
import com.garnevel.core.model.UpsellPairing
import com.garnevel.core.wire.JsonCodec

/**
 * Mirror of the store's [UpsellPairing]s, stored as JSON next to an active flag.
 *
 * A row that will not decode is skipped, never crashed on.
 */
class UpsellPairingStore(db: GarneVelDatabase) {

    private val q: UpsellMirrorQueries = db.upsellMirrorQueries

    /**
     * Set when reading the active pairings failed, cleared on the next successful read.
     */
    @Volatile var mirrorUnavailable: Boolean = false
        private set

    fun upsert(p: UpsellPairing): Boolean = runCatching {
        // The active flag is stored as 1 or 0 next to the JSON.
        q.upsertUpsellPairing(
            p.upsellPairingId.toString(), JsonCodec.encodeUpsellPairing(p), if (p.isActive) 1L else 0L,
        )
    }.isSuccess

    /**
     * Active pairings only; an empty list when the mirror cannot be read.
     */
    fun active(): List<UpsellPairing> {
        // The return inside getOrElse leaves active() itself with the empty list.
        val rows = runCatching { q.selectActiveUpsellPairings().executeAsList() }.getOrElse {
            markUnavailable("read active upsell pairings", it)
            return emptyList()
        }
        // This is cleared after any successful query, even if every row then fails to decode.
        mirrorUnavailable = false
        return rows.mapNotNull { json ->
            runCatching { JsonCodec.decodeUpsellPairing(json) }.onFailure {
                System.err.println("UpsellPairingStore: skipping a pairing this build cannot decode: $it")
            }.getOrNull()
        }
    }

    fun count(): Long = runCatching { q.countUpsellPairings().executeAsOne() }.getOrDefault(0L)

    /**
     * Full-snapshot refresh: rows missing from [pairings] are deleted and the rest upserted,
     * all in one transaction.
     *
     * Returns the number of retired rows, or -1 when it could not run.
     */
    fun replaceAll(pairings: List<UpsellPairing>): Int = runCatching {
        val arrived = pairings.map { it.upsellPairingId.toString() }.toHashSet()
        // Stale ids are worked out before the transaction opens. With 5 stored ids and 3 arriving,
        // 2 of them already stored, 3 are stale.
        val stale = q.selectUpsellPairingIds().executeAsList().filter { it !in arrived }
        q.transaction {
            for (pid in stale) q.deleteUpsellPairing(pid)
            // upsert catches its own failures, so one bad pairing does not abort this transaction.
            for (p in pairings) upsert(p)
        }
        // This is the count of deleted rows only; upserted rows are not counted.
        stale.size
    }.onFailure {
        System.err.println(
            "UpsellPairingStore: could not refresh pairings, they stay as they are: $it",
        )
    }.getOrDefault(-1)

    private fun markUnavailable(action: String, cause: Throwable) {
        mirrorUnavailable = true
        System.err.println(
            "UpsellPairingStore: could not $action - no prompt will ever show" +
                " until re-provisioning: $cause",
        )
    }
}
