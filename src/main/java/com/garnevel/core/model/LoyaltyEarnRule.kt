package com.garnevel.core.model

import java.math.BigDecimal
import java.time.LocalDate
import java.util.UUID

/**
 * A product- or category-level loyalty earn multiplier, time-bounded via
 * [effectiveDateFrom]/[effectiveDateUntil]. A set [productId] makes the rule
 * product-scoped; otherwise a non-blank [category] makes it category-scoped;
 * with neither, the rule applies globally.
 */
data class LoyaltyEarnRule(
    val loyaltyEarnRuleId: UUID = EMPTY_UUID,

    val name: String = "",

    val productId: UUID? = null,

    val category: String? = null,

    val multiplier: BigDecimal = BigDecimal.ONE,

    val effectiveDateFrom: LocalDate? = null,

    val effectiveDateUntil: LocalDate? = null,

    val isDiscontinued: Boolean = false
) {
    /** Specificity for precedence: product-scoped (2) beats category-scoped (1) beats global (0). */
    val specificity: Int
        get() = when {
            // EMPTY_UUID counts as no product, so a defaulted id falls through to category or
            // global scope.
            productId != null && productId != EMPTY_UUID -> 2
            !category.isNullOrBlank() -> 1
            else -> 0
        }

    /**
     * Both bounds are inclusive and a null bound is open; a discontinued rule is never active.
     */
    fun isActiveOn(date: LocalDate): Boolean =
        !isDiscontinued &&
            (effectiveDateFrom == null || !effectiveDateFrom.isAfter(date)) &&
            (effectiveDateUntil == null || !effectiveDateUntil.isBefore(date))

    /** True when this rule applies to a line with the given [lineProductId] and [lineCategory]. */
    fun matches(lineProductId: UUID, lineCategory: String?): Boolean = when {
        productId != null && productId != EMPTY_UUID -> productId == lineProductId
        // Category comparison ignores case; a null line category never matches a category-scoped
        // rule.
        !category.isNullOrBlank() -> category.equals(lineCategory, ignoreCase = true)
        else -> true
    }
}
