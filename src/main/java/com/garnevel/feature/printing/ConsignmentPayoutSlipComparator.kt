/*
 * Orders cash denominations by amount, largest first, by comparing b's amount against a's.
 */
package com.garnevel.feature.printing

import com.garnevel.core.model.CashDenomination

import kotlin.comparisons.compareValues

class ConsignmentPayoutSlipComparator<T> : Comparator<CashDenomination> {
    override fun compare(a: CashDenomination, b: CashDenomination): Int {
        return compareValues(b.amount, a.amount)
    }
}
