package com.garnevel.count.ui.held

import com.garnevel.core.model.StockTake
import com.garnevel.count.net.RollBackPreview
import java.math.BigDecimal

data class PostLine(val row: StockTake, val preview: RollBackPreview?) {
    /**
     * Prefers physicalCount, then countedUnit; a line with neither counts as 0, not null.
     */
    val counted: BigDecimal get() = row.physicalCount ?: row.countedUnit ?: BigDecimal.ZERO
    /** The preview's counted unit at close; null when this line has no preview. */
    val atClose: BigDecimal? get() = preview?.countedUnit
    /** The count at close would be negative. */
    val belowZero: Boolean get() = atClose?.let { it < BigDecimal.ZERO } ?: false
}
