package com.garnevel.core.stockops.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.garnevel.core.stockops.ConsignmentSettlementLineDto

/** Renders the settlement line at a lazy-list index as a [LineCard]. */
class SettlementDetailItemContent(
    private val items: List<ConsignmentSettlementLineDto>,
    private val strings: SettlementStrings
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Items are read at call time, so the list must still hold every index the lazy list was
        // sized with.
        val item = items[index]
        LineCard(line = item, strings = strings)
    }
}
