package com.garnevel.count.ui.start

import com.garnevel.count.domain.StockTakeInProgress
import com.garnevel.count.domain.StockTakeProgress
import java.time.OffsetDateTime

data class StartUiState(
    /** The fetched stock-take state, or null before a fetch or when the last fetch failed. */
    val progress: StockTakeProgress? = null,
    val now: OffsetDateTime = OffsetDateTime.now(),
) {
    val inProgress: StockTakeInProgress? get() = progress?.inProgress
    /**
     * Derived from now on every read, so a tick that only updates now re-evaluates the recent-sale
     * window.
     */
    val recentSaleMinutes: Long? get() = com.garnevel.count.domain.recentSaleMinutes(progress?.lastSaleAt, now)
}
