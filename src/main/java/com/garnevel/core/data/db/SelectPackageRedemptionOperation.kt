package com.garnevel.core.data.db

/**
 * Applied is a Long rather than a Boolean, and Error may be null.
 */
data class SelectPackageRedemptionOperation(
    val CustomerPackageBalanceId: String,
    val Applied: Long,
    val Error: String?
)
