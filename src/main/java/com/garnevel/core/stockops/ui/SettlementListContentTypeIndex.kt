package com.garnevel.core.stockops.ui

import com.garnevel.core.stockops.SettlementSummary

/** Maps a lazy-list index to the content type of the settlement at that index. */
class SettlementListContentTypeIndex(
    private val type: ((SettlementSummary) -> Any?),
    private val items: List<SettlementSummary>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Reads the list directly, so an out-of-range index throws IndexOutOfBoundsException.
        return type.invoke(items[index])
    }
}
