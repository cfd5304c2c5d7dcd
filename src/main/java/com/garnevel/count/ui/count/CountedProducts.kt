package com.garnevel.count.ui.count

import com.garnevel.core.model.StockTake

/**
 * Whether a counted line's name or product code contains the trimmed query, ignoring case.
 * A blank query matches every line.
 */
fun matchesCountedQuery(name: String, productCode: String, query: String): Boolean {
    // A query of only spaces trims to empty and so matches every line.
    val needle = query.trim()
    return needle.isEmpty() ||
        name.contains(needle, ignoreCase = true) ||
        productCode.contains(needle, ignoreCase = true)
}

/**
 * Collapse the counted lines into one group per product, newest product first, each group's
 * rows newest first. A group with no line matching the query is dropped whole.
 */
fun groupCountedProducts(rows: List<StockTake>, query: String): List<CountedProductGroup> = rows
    .sortedWith(
        compareByDescending<StockTake> { it.timestamp.toInstant() }
            .thenBy { it.productId }
            .thenBy { it.stockTakeId },
    )
    .groupBy { it.productId }
    .map { (productId, group) -> CountedProductGroup(productId, group) }
    .filter { group -> group.counts.any { matchesCountedQuery(it.name, it.productCode, query) } }
