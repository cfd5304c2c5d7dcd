package com.garnevel.count.ui.posted

import com.garnevel.count.domain.PostedTotals
import com.garnevel.count.domain.StockTakeInProgress

/** State of the posted view. */
data class PostedUiState(
    val scope: PostedScope? = null,
    val totals: PostedTotals = PostedTotals(0, 0, 0),
    val stockTake: StockTakeInProgress? = null,
)
