package com.garnevel.core.data.db

/**
 * Equality includes the Json text, so entries differing only in payload compare unequal.
 */
data class PackageWalletEntryMirror(
    val PackageWalletEntryId: String,
    val CustomerPackageBalanceId: String,
    val CustomerId: String,
    val Kind: String,
    val OccurredEpochMillis: Long,
    val NeedsDecision: Long,
    val Json: String,
    val Drained: Long,
)
