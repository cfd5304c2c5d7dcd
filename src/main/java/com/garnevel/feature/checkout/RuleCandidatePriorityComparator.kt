/*
 * Sorts rule candidates by their promotion's priority, lowest value first. Candidates whose
 * promotions share a priority compare as equal.
 */
package com.garnevel.feature.checkout

internal class RuleCandidatePriorityComparator : Comparator<PromotionEngine.RuleCandidate> {
    override fun compare(
        first: PromotionEngine.RuleCandidate,
        second: PromotionEngine.RuleCandidate
    ): Int {
        return compareValues(first.promotion.priority, second.promotion.priority)
    }
}
