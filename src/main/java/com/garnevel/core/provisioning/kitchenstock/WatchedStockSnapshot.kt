package com.garnevel.core.provisioning.kitchenstock

import java.util.UUID

/**
 * One stock reading for the watched dishes.
 *
 * @param dishes per-dish rows by product id.
 * @param receivedAtMillis clock time of receipt, for the staleness window.
 */
internal data class WatchedStockSnapshot(
    val dishes: Map<UUID, WatchedDish>,
    val receivedAtMillis: Long,
) {
    /**
     * Staleness window (5 min): older, and the snapshot counts as "unknown".
     */
    fun isStale(nowMillis: Long): Boolean = nowMillis - receivedAtMillis > STALE_AFTER_MILLIS

    companion object {
        /**
         * 5 × 60 × 1000 = 300 000 ms. isStale uses a strict >, so a reading exactly this old is
         * still live.
         */
        const val STALE_AFTER_MILLIS: Long = 5 * 60 * 1000L
    }
}
