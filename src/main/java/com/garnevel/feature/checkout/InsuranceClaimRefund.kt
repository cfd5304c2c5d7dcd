package com.garnevel.feature.checkout

import com.garnevel.core.model.InsuranceClaim
import com.garnevel.core.model.Payment

import java.math.BigDecimal

/**
 * Pure arithmetic behind refund-aware insurance claims.
 *
 * When a sale with an open insurance claim is returned, folding that credit note into the claim
 * brings the claim balance down by what was refunded inside the insurer's share, while the
 * patient's co-pay is recomputed separately from the non-panel payments.
 */
object InsuranceClaimRefund {

    /**
     * The replacement totals for a claim after the given credit notes have been folded in.
     *
     * @param salePayments   every payment on the sale
     * @param refundPayments the payments raised by the credit note(s) being applied
     * @param isPanel        true when the payment is the panel/claim kind
     * @return the new claim, or null when either the sale or the refund has no positive,
     *   non-revoked panel amount.
     *
     * The status becomes "Cancelled" when nothing is left claimed; otherwise it is kept as it was.
     */
    fun adjust(
        claim: InsuranceClaim,
        salePayments: List<Payment>,
        refundPayments: List<Payment>,
        isPanel: (Payment) -> Boolean,
    ): InsuranceClaim? {
        // Revoked payments are dropped before the panel filter. A sale with no positive panel
        // total has no claim to reduce, so the result is null.
        val saleInsurance = salePayments.filterNot { it.isRevoked }.filter(isPanel).sum()
        if (saleInsurance.signum() <= 0) return null

        // A credit note that refunded nothing inside the insurer's share leaves the claim as it
        // was, so the result is null.
        val refundInsurance = refundPayments.filterNot { it.isRevoked }.filter(isPanel).sum()
        if (refundInsurance.signum() <= 0) return null

        // Non-panel payments make up the co-pay and are summed apart from the claimed amount.
        val salePatient = salePayments.filterNot { it.isRevoked }.filterNot(isPanel).sum()
        val refundPatient = refundPayments.filterNot { it.isRevoked }.filterNot(isPanel).sum()

        // Floored at zero, so a refund larger than the claim never goes negative. For example, 80
        // claimed and 100 refunded gives 0, and the status becomes "Cancelled".
        val newClaimed = (saleInsurance - refundInsurance).max(BigDecimal.ZERO)
        // Recomputed from the sale and refund payments rather than from the claim's stored co-pay.
        val newCopay = (salePatient - refundPatient).max(BigDecimal.ZERO)

        return claim.copy(
            claimAmount = newClaimed,
            copayAmount = newCopay,
            status = if (newClaimed.signum() == 0) "Cancelled" else claim.status,
        )
    }

    /**
     * An empty list sums to zero, which the signum checks treat as nothing claimed.
     */
    private fun List<Payment>.sum(): BigDecimal =
        fold(BigDecimal.ZERO) { acc, p -> acc + p.amount }
}
