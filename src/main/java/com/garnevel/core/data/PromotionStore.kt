package com.garnevel.core.data

import app.cash.sqldelight.db.QueryResult
import com.garnevel.core.data.db.PromotionMirrorQueries
import com.garnevel.core.data.db.GarneVelDatabase
import com.garnevel.core.model.Promotion
import com.garnevel.core.wire.JsonCodec

/**
 * The local read-model of governed promotions, stored as encoded [Promotion] rows.
 *
 * The mirror tolerates a row this binary cannot decode by skipping it ([active]), and a
 * mirror that cannot be read fails soft with [mirrorUnavailable] set, so no promotion is
 * applied from a half-read mirror.
 */
class PromotionStore(db: GarneVelDatabase) {
    private val q: PromotionMirrorQueries = db.promotionMirrorQueries

    /** Whether the local promotion mirror last failed to read. */
    @Volatile
    var mirrorUnavailable: Boolean = false
        private set

    fun upsert(p: Promotion): QueryResult<Long> =
        q.upsertPromotion(
            id = p.promotionId.toString(),
            json = JsonCodec.encodePromotion(p),
            isDiscontinued = if (p.isDiscontinued) 1L else 0L,
        )

    /** The active promotions, decoded per-row: a row that cannot be decoded is skipped. */
    fun active(): List<Promotion> {
        // A failed query marks the mirror unavailable and returns an empty list, so no promotion
        // applies from a partial read.
        val rows = try {
            q.selectActivePromotions().executeAsList()
        } catch (e: Throwable) {
            markUnavailable("read active promotions", e)
            return emptyList()
        }
        // A successful read clears the flag an earlier failure set, so the mirror recovers without
        // a restart.
        mirrorUnavailable = false
        // A row that fails to decode is dropped alone; mirrorUnavailable stays false because the
        // table itself was readable.
        return rows.mapNotNull { row ->
            try {
                JsonCodec.decodePromotion(row)
            } catch (e: Throwable) {
                System.err.println("PromotionStore: skipping a promotion this build cannot decode: $e")
                null
            }
        }
    }

    /** Rows in the table. 0L when the mirror cannot be read. */
    fun count(): Long = try {
        q.countAll().executeAsOne()
    } catch (e: Throwable) {
        0L
    }

    /**
     * Replace the mirror wholesale from one authoritative pull. Returns the count of
     * stale rows removed, or -1 when the refresh failed and the mirror stays at its
     * current state.
     */
    fun replaceAll(promotions: List<Promotion>): Int {
        return try {
            // Every stored id not in this set is deleted, so an empty list removes every row.
            val incoming = promotions.mapTo(HashSet()) { it.promotionId.toString() }
            val stale = q.selectPromotionIds().executeAsList().filter { it !in incoming }
            // Deletes and upserts share one transaction: a throw inside rolls both back and the
            // mirror keeps its prior rows.
            q.transaction {
                stale.forEach { q.deletePromotion(it) }
                promotions.forEach(::upsert)
            }
            // Counts rows removed, not rows written: with 5 stored and 4 incoming sharing 3 ids,
            // this is 2.
            stale.size
        } catch (e: Throwable) {
            System.err.println("PromotionStore: could not refresh promotions, they stay at their current state: $e")
            -1
        }
    }

    private fun markUnavailable(action: String, cause: Throwable) {
        mirrorUnavailable = true
        System.err.println(
            "PromotionStore: could not $action - every promotion is inert until" +
                " re-provisioning: $cause",
        )
    }
}
