package com.garnevel.core.stockops.ui

import com.garnevel.core.stockops.ConsignmentSettlementLineDto

/** Maps a lazy-list index to the key of the settlement line at that index. */
class SettlementDetailKeyIndex(
    private val key: ((ConsignmentSettlementLineDto) -> Any),
    private val items: List<ConsignmentSettlementLineDto>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        // Reads the list directly: an index past its end throws, and keys must be unique.
        return key.invoke(items[index])
    }
}
