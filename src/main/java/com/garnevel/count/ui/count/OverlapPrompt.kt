package com.garnevel.count.ui.count

import com.garnevel.core.model.Product
import com.garnevel.count.domain.ConflictResolution
import com.garnevel.count.domain.EarlierCount
import java.math.BigDecimal

/**
 * A count entered for a product that already has an earlier count.
 * [choice] picks among the three outcomes, and [figureFor] gives the
 * figure each resolution yields.
 */
data class OverlapPrompt(
    val product: Product,
    val earlier: EarlierCount,
    val mine: BigDecimal,
    val choice: ConflictResolution = ConflictResolution.Add,
) {
    /**
     * With an earlier total of 5 and mine of 3, Add yields 8, Override 3 and Abandon 5.
     */
    fun figureFor(resolution: ConflictResolution): BigDecimal = when (resolution) {
        ConflictResolution.Add -> earlier.total.add(mine)
        ConflictResolution.Override -> mine
        ConflictResolution.Abandon -> earlier.total
    }
}
