package com.garnevel.core.model

import java.math.BigDecimal
import java.util.UUID

/**
 * A pass-through supplier account — name, how the account holds money
 * ([PassThroughAccountMode]), when a low balance is flagged, and the closing-photo rule
 * ([PassThroughPhotoRequirement]).
 */
data class PassThroughClosingAccount(
    val supplierId: UUID,
    val name: String = "",
    val code: String = "",
    val mode: PassThroughAccountMode = PassThroughAccountMode.Prepaid,
    val photo: PassThroughPhotoRequirement = PassThroughPhotoRequirement.Optional,
    val lowBalanceThreshold: BigDecimal? = null,
    val creditLimit: BigDecimal? = null
) {
    /**
     * The low-balance warning a [declared] balance triggers, or null when the account is healthy, low
     * balance isn't warned, or no balance was read. Prepaid: flags at or below the threshold; credit: flags
     * at or above [creditLimit] minus the threshold.
     */
    fun lowBalanceAlert(declared: BigDecimal?, warnLowBalance: Boolean): PassThroughLowBalanceAlert? {
        if (!warnLowBalance || declared == null) return null
        // With no threshold set, neither mode alerts.
        val threshold = lowBalanceThreshold ?: return null
        return when (mode) {
            // A balance exactly equal to the threshold is flagged.
            PassThroughAccountMode.Prepaid ->
                if (declared <= threshold) PassThroughLowBalanceAlert.BelowThreshold else null
            PassThroughAccountMode.Credit -> {
                // A credit account with no limit set never alerts.
                val limit = creditLimit ?: return null
                // Limit 1000, threshold 100: a declared balance of 900 or more alerts, 900
                // included.
                if (declared >= limit - threshold) PassThroughLowBalanceAlert.NearCreditLimit else null
            }
        }
    }
}
