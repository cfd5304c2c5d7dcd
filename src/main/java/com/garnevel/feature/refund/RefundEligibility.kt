package com.garnevel.feature.refund

import com.garnevel.core.model.Receipt
import com.garnevel.core.model.ReturnPolicy
import com.garnevel.core.model.ReturnedReceipt
import java.math.BigDecimal
import java.time.OffsetDateTime
import java.util.UUID

/**
 * The decision of whether a refund is allowed for a receipt, which policy applied, and whether a manager
 * approval is required. [requiresApproval] is `true` on an eligible decision when the policy demands approval
 * or the total meets its threshold.
 */
data class RefundEligibility(
    val isEligible: Boolean,
    val denialCode: RefundDenialCode = RefundDenialCode.None,
    val applicablePolicy: ReturnPolicy? = null,
    val requiresApproval: Boolean = false,
    val returnableQuantities: Map<UUID, BigDecimal> = emptyMap(),
    val allowedWindowDays: Int? = null,
)

/**
 * Determine whether a receipt is eligible for refund and which [ReturnPolicy] applies. Walks the active
 * [policies] in ascending [ReturnPolicy.order]; stops as soon as it finds a policy that
 * satisfies an item of the receipt. Elapse-limited policies that fit an item when the receipt's age is ignored
 * but not at its actual age are surfaced as [RefundDenialCode.OutsideReturnWindow]. A manager approval is required
 * under the matched policy when the policy demands it or the total meets its threshold. All-items-already-returned
 * is checked before any policy is matched.
 */
fun refundEligibility(
    receipt: Receipt,
    priorReturns: List<ReturnedReceipt>,
    policies: List<ReturnPolicy>,
    now: OffsetDateTime,
): RefundEligibility {
    val returnable = RefundCalculator.returnableQuantities(receipt.items, priorReturns)
    /**
     * Discontinued policies are dropped first; sortedBy is stable, so equal orders keep list
     * order.
     */
    val activePolicies = policies.filter { !it.isDiscontinued }.sortedBy { it.order }

    /**
     * Checked first, so with no active policy the code is NoPolicyConfigured even when everything
     * is returned.
     */
    if (activePolicies.isEmpty()) {
        return RefundEligibility(
            isEligible = false, denialCode = RefundDenialCode.NoPolicyConfigured, returnableQuantities = returnable,
        )
    }
    /**
     * A receipt with no lines gives an empty map, skips this check and goes on to policy matching.
     */
    if (returnable.isNotEmpty() && returnable.values.all { it.signum() == 0 }) {
        return RefundEligibility(
            isEligible = false, denialCode = RefundDenialCode.AllItemsReturned, returnableQuantities = returnable,
        )
    }

    var quote: ReturnPolicy? = null
    var fallback: ReturnPolicy? = null
    outer@ for (policy in activePolicies) {
        for (item in receipt.items) {
            // The first policy in order that fits any item wins; later policies are never tried.
            if (policy.satisfies(item, receipt.timestamp, now)) {
                quote = policy
                break@outer
            }
            // The check without the receipt timestamp runs only for elapse-limited policies, and
            // only the first such fit is kept.
            if (fallback == null && policy.allowedElapse != null && policy.satisfies(item, null, now)) {
                fallback = policy
            }
        }
    }
    val matched = quote
    if (matched == null) {
        // A fallback counts only when no policy matched, so an in-window match always takes
        // precedence.
        return if (fallback != null) {
            RefundEligibility(
                isEligible = false, denialCode = RefundDenialCode.OutsideReturnWindow,
                applicablePolicy = fallback, returnableQuantities = returnable, allowedWindowDays = fallback.getWindowDays(),
            )
        } else {
            RefundEligibility(
                isEligible = false, denialCode = RefundDenialCode.NoItemsMatchPolicy,
                returnableQuantities = returnable,
            )
        }
    }

    val approvalThreshold = matched.approvalThreshold
    /**
     * Compares the whole receipt total, not the refund amount: a total of 120 with threshold 100
     * needs approval, and so does exactly 100.
     */
    val requiresApproval = matched.requireApproval ||
        (approvalThreshold != null && receipt.totalAfterTax >= approvalThreshold)
    return RefundEligibility(
        isEligible = true, denialCode = RefundDenialCode.None, applicablePolicy = matched,
        requiresApproval = requiresApproval, returnableQuantities = returnable,
    )
}
