/*
 * Pairs a customerPackageBalanceId with an applied Long and an error string that may be null.
 */
package com.garnevel.core.data.db

data class SelectPackageRedemptionOperation(
    val customerPackageBalanceId: String,
    val applied: Long,
    val error: String?
)
