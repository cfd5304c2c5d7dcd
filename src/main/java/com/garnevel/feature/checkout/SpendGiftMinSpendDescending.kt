/*
 * Sorts spend-and-get gift tiers by minimum spend, highest first, because the arguments to
 * compareValues are swapped.
 */
package com.garnevel.feature.checkout

import com.garnevel.core.model.SpendAndGetGiftTier

internal class SpendGiftMinSpendDescending : Comparator<SpendAndGetGiftTier> {
    override fun compare(first: SpendAndGetGiftTier, second: SpendAndGetGiftTier): Int {
        return compareValues(second.minSpend, first.minSpend)
    }
}
