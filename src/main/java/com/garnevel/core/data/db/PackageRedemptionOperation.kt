/*
 * Immutable record pairing an operation id and balance id with a Long applied amount and a
 * nullable error.
 */
package com.garnevel.core.data.db

data class PackageRedemptionOperation(
    val operationId: String,
    val customerPackageBalanceId: String,
    val applied: Long,
    val error: String?,
)
