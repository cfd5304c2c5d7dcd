package com.garnevel.core.model

import java.util.UUID

val EMPTY_UUID: UUID = UUID(0L, 0L)

/**
 * isWaiter or isCashier alone never qualifies, even with the flag set.
 */
fun Employee.canRenameMembers(): Boolean =
    canEditMemberName && !isDiscontinued && (isSupervisor || isAdministrator || isBackoffice)

// Tile ordering: case-insensitive category, products with a tile order first, tile order, then name.
fun List<Product>.tileOrdered(): List<Product> {
    val ci = String.CASE_INSENSITIVE_ORDER
    // A null category compares as an empty string, so those products sort ahead of every named
    // category.
    val cmp = compareBy<Product, String>(ci) { it.category ?: "" }
        .thenBy { it.tileOrder == null }
        .thenBy { it.tileOrder ?: 0 }
        .thenBy(ci) { it.name }
    return sortedWith(cmp)
}
