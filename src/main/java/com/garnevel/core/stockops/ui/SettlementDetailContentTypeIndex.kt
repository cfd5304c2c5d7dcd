package com.garnevel.core.stockops.ui

import com.garnevel.core.stockops.ConsignmentSettlementLineDto

/** Maps a lazy-list index to the content type of the settlement line at that index. */
class SettlementDetailContentTypeIndex(
    private val type: ((ConsignmentSettlementLineDto) -> Any?),
    private val items: List<ConsignmentSettlementLineDto>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Reads the list directly, so an out-of-range index throws IndexOutOfBoundsException.
        return type.invoke(items[index])
    }
}
