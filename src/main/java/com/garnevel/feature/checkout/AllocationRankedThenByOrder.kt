/*
 * Applies the wrapped comparator first and, only when it returns zero, ranks by ascending order.
 * For example, if the wrapped comparator ties orders 3 and 1, order 1 comes first.
 */
package com.garnevel.feature.checkout

internal class AllocationRankedThenByOrder(
    private val comparator: Comparator<AllocationRanked>
) : Comparator<AllocationRanked> {
    override fun compare(first: AllocationRanked, second: AllocationRanked): Int {
        val primary = comparator.compare(first, second)
        if (primary != 0) return primary
        return compareValues(first.order, second.order)
    }
}
