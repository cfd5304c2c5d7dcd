package com.garnevel.core.stockops.ui

import com.garnevel.core.stockops.SettlementSummary

/** Maps a lazy-list index to the key of the settlement at that index. */
class SettlementListKeyIndex(
    private val key: ((SettlementSummary) -> Any),
    private val items: List<SettlementSummary>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        // Reads the list directly; an index past its end throws, keys must be unique.
        return key.invoke(items[index])
    }
}
