package com.garnevel.feature.checkout

import com.garnevel.core.model.PromotionDiscountLine
import java.math.BigDecimal

/**
 * Per-promotion discount lines (rules of the same promotion are merged into one line).
 * Returns no lines when [billPromotionDiscount] is not positive; a single line is capped at it.
 */
fun promotionDiscountLines(
    rules: List<AppliedPromotionRule>,
    billPromotionDiscount: BigDecimal
): List<PromotionDiscountLine> {
    // Rules with a zero or negative discount never produce a line.
    val active = rules.filter { it.discount.signum() > 0 }
    val grouped = active.groupBy { it.promotionId }
    // Lines follow each promotion's first appearance, e.g. rows of 2.00 and 1.50 give 3.50.
    val lines = grouped.map { (promotionId, rows) ->
        PromotionDiscountLine(
            promotionId = promotionId,
            name = rows.first().promotionName.ifBlank { rows.first().ruleName },
            amount = rows.fold(BigDecimal.ZERO) { acc, row -> acc.add(row.discount) }
        )
    }
    if (billPromotionDiscount.signum() <= 0) return emptyList()
    // Only a lone line is capped; several lines are returned unchanged.
    if (lines.size == 1) {
        val only = lines[0]
        val capped = if (only.amount > billPromotionDiscount) billPromotionDiscount else only.amount
        return listOf(only.copy(amount = capped))
    }
    return lines
}
