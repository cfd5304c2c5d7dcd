package com.garnevel.count.domain

import com.garnevel.core.model.StockTake
import com.garnevel.core.model.StockTakeStatus
import java.math.BigDecimal
import java.util.UUID

/**
 * A product counted in this session ([mine]) together with the other counts of
 * the same product ([theirs]).
 */
data class CountConflict(
    val mine: StockTake,
    val theirs: List<StockTake>,
) {
    val productId: UUID get() = mine.productId

    /**
     * Each other count contributes physicalCount, else countedUnit, else zero. For example, 3 and
     * (null, 2) total 5. An empty list gives zero.
     */
    val theirTotal: BigDecimal get() =
        theirs.fold(BigDecimal.ZERO) { acc: BigDecimal, t: StockTake ->
            acc + (t.physicalCount ?: t.countedUnit ?: BigDecimal.ZERO)
        }

    /**
     * False when theirs is empty.
     */
    val theirsSubmitted: Boolean get() = theirs.any { it.status == StockTakeStatus.Submitted }
}
