/*
 * Sorts ranked allocations by saving, largest first, because the arguments to compareValues are
 * swapped.
 */
package com.garnevel.feature.checkout

internal class AllocationRankedBySavingDescending : Comparator<AllocationRanked> {
    override fun compare(first: AllocationRanked, second: AllocationRanked): Int {
        return compareValues(second.saving, first.saving)
    }
}
