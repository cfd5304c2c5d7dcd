package com.garnevel.core.stockops.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.garnevel.core.stockops.SettlementSummary

/** Renders the settlement at a lazy-list index as a [SettlementCard] that opens it on tap. */
class SettlementListItemContent(
    private val items: List<SettlementSummary>,
    private val strings: SettlementStrings,
    private val onOpen: (SettlementSummary) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // The tap callback closes over this index's summary, so a tap opens the settlement
        // rendered here without another list lookup.
        SettlementCard(
            summary = item,
            strings = strings,
            onOpen = { onOpen(item) },
        )
    }
}
