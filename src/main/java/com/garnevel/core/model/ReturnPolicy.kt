/*
 * Describes a return policy as plain data and decides whether it covers a line item. satisfies
 * checks the return window first, then the category and product filters, and any failed check
 * rejects the item. Empty filter lists impose no restriction, and a null allowedElapse means no
 * time limit.
 */
package com.garnevel.core.model

import java.math.BigDecimal
import java.time.Duration
import java.time.OffsetDateTime
import java.util.UUID
import kotlin.math.ceil
import kotlin.math.max

/** Defines the rules and options for processing returns of goods. */
data class ReturnPolicy(
    val returnPolicyId: UUID = EMPTY_UUID,
    val name: String = "",
    val code: String = "",
    val description: String = "",
    val includedCategories: List<String> = emptyList(),
    val excludedCategories: List<String> = emptyList(),
    val includedProducts: List<UUID> = emptyList(),
    val excludedProducts: List<UUID> = emptyList(),
    val allowedElapse: Duration? = null,
    val order: BigDecimal = BigDecimal.ZERO,
    val isDiscontinued: Boolean = false,
    val isDefault: Boolean = false,
    val allowCashReturn: Boolean = false,
    val allowCardReturn: Boolean = false,
    val allowLoyaltyPoints: Boolean = false,
    val allowReplacement: Boolean = false,
    val allowOtherProductReplacement: Boolean = false,
    val allowedPaymentTypeIds: List<UUID> = emptyList(),
    val requireApproval: Boolean = false,
    val approvalThreshold: BigDecimal? = null,
    val maxRefundAmount: BigDecimal? = null,
) {
    /** Returns true when this policy applies to the given line item. */
    fun satisfies(
        item: LineItem,
        time: OffsetDateTime?,
        now: OffsetDateTime,
    ): Boolean {
        // A null purchase time skips the window check entirely, so the item can still pass; an
        // elapsed time exactly equal to the limit also passes because the comparison is strict.
        allowedElapse?.let { elapse ->
            if (time != null && Duration.between(time, now) > elapse) {
                return false
            }
        }
        val category = item.productCategory
        // Exclusion wins, so a category in both lists is rejected here, and a null category is
        // rejected only when an include list exists.
        if (excludedCategories.isNotEmpty() && category != null && category in excludedCategories) return false
        if (includedCategories.isNotEmpty() && (category == null || category !in includedCategories)) return false
        if (excludedProducts.isNotEmpty() && item.productId in excludedProducts) return false
        if (includedProducts.isNotEmpty() && item.productId !in includedProducts) return false
        return true
    }

    /** Return window in whole days, rounded up and at least one; null when unlimited. */
    fun getWindowDays(): Int? = allowedElapse?.let { max(1, ceil(it.toMillis() / 86_400_000.0).toInt()) }
}
