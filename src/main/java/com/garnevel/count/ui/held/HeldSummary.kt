package com.garnevel.count.ui.held

import com.garnevel.count.domain.HeldCount
import java.math.BigDecimal
import java.time.OffsetDateTime

/**
 * One held count with its product and unit totals and counting times.
 */
data class HeldSummary(
    val held: HeldCount,
    val products: Int,
    val units: BigDecimal,
    val firstCountedAt: OffsetDateTime?,
    val lastCountedAt: OffsetDateTime?,
) {
    /**
     * Readiness depends only on the held count; the totals and times play no part.
     */
    fun isReady(now: OffsetDateTime): Boolean = held.isReadyToPost(now)
}
