package com.garnevel.core.data.db

/**
 * Equality covers every field, so the same OperationId with a different Error or Applied compares
 * unequal.
 */
data class PackageRedemptionOperation(
    val OperationId: String,
    val CustomerPackageBalanceId: String,
    val Applied: Long,
    val Error: String?,
)
