/*
 * Sorts promotions by priority in ascending order, so the lowest priority value comes first.
 */
package com.garnevel.feature.checkout

import com.garnevel.core.model.Promotion

internal class PromotionPriorityComparator : Comparator<Promotion> {
    override fun compare(first: Promotion, second: Promotion): Int {
        return compareValues(first.priority, second.priority)
    }
}
