/*
 * Orders pairs by their BigDecimal first value in ascending order, ignoring the second value.
 */
package com.garnevel.feature.printing

import java.math.BigDecimal

import kotlin.comparisons.compareValues

class TaxBreakdownComparator<T> : Comparator<Pair<BigDecimal, *>> {
    override fun compare(a: Pair<BigDecimal, *>, b: Pair<BigDecimal, *>): Int {
        return compareValues(a.first, b.first)
    }
}
