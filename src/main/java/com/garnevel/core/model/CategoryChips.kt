package com.garnevel.core.model

/** Display token for the "no category filter" chip, which always sits first in the
 *  category bar. */
const val ALL_CATEGORIES_CHIP: String = "All"

/**
 * Builds the product-category chip bar: a leading [all] chip (no filter) followed by the
 * distinct category list — blanks dropped, and any entry equal to [all] removed so it
 * appears only once, first. [sorted] alphabetizes after dedup.
 */
fun categoryChips(
    categories: Iterable<String?>,
    all: String = ALL_CATEGORIES_CHIP,
    sorted: Boolean = true,
): List<String> {
    // For ["b", "All", "B", " ", "b"] this leaves ["b", "B"].
    val real = categories.filterNotNull().filter { it.isNotBlank() }.filterNot { it == all }.distinct()
    // Sorting is case-sensitive, giving ["All", "B", "b"].
    return listOf(all) + if (sorted) real.sorted() else real
}
