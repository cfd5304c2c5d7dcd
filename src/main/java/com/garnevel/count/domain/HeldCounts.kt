package com.garnevel.count.domain

import com.garnevel.core.model.StockTake

/**
 * Find every row in [mine] for which the server already holds other rows (not part of this batch)
 * of the same product, the same closing date and the same store. Rows the server does not have,
 * and server rows of a different product or closing date, are no conflict.
 */
fun findConflicts(mine: List<StockTake>, server: List<StockTake>): List<CountConflict> {
    val batchIds = mine.map { it.stockTakeId }.toSet()
    // Server rows whose ids are in this batch are excluded, so a row never conflicts with itself.
    val serverByProduct = server.filter { it.stockTakeId !in batchIds }.groupBy { it.productId }
    return mine.mapNotNull { row ->
        val sameDayScope = serverByProduct[row.productId]
            ?.filter { it.closingDate == row.closingDate && it.storeId == row.storeId }
            .orEmpty()
        // There is at most one conflict per row of mine, listing every matching server row.
        if (sameDayScope.isEmpty()) null else CountConflict(mine = row, theirs = sameDayScope)
    }
}
