package com.garnevel.feature.checkout

import java.math.BigDecimal

/**
 * The two halves of a single payment for a visit that has an active insurance claim.
 *
 * [claimAmount] is the part the insurer has to reimburse; [copayAmount] is the part the
 * patient pays at the till.
 */
data class InsuranceSplit(
    val claimAmount: BigDecimal,
    val copayAmount: BigDecimal,
) {
    /** The insurer covers everything; the patient owes nothing. */
    val isFullyCovered: Boolean get() = copayAmount.signum() == 0
}
