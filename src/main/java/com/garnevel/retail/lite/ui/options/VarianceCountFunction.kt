package com.garnevel.retail.lite.ui.options

import java.util.UUID

/** Variance-count lookup used by the variance group items lambda. */
internal class VarianceCountFunction(private val state: ProductOptionsUiState) : (UUID) -> Int {
    /**
     * Counts come from the state captured at construction, so a newer state needs a new instance.
     */
    override fun invoke(productVarianceId: UUID): Int = state.varianceCount(productVarianceId)
}
