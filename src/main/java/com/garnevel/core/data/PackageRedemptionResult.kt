package com.garnevel.core.data

import com.garnevel.core.model.CustomerPackageBalance

/**
 * Outcome of a package redemption: the resulting [balance], whether it was [applied] or
 * [replayed], and an optional [error] text.
 */
data class PackageRedemptionResult(
    val balance: CustomerPackageBalance,
    val applied: Boolean,
    val replayed: Boolean,
    val error: String? = null,
)
