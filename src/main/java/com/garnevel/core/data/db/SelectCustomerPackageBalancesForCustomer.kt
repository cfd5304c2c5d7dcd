package com.garnevel.core.data.db

/**
 * Same fields as the issue-key row but a distinct type, not interchangeable.
 */
data class SelectCustomerPackageBalancesForCustomer(
    val Json: String,
    val SyncStatus: String,
    val LastSyncDirection: String,
    val DrainedTimestamp: String?,
    val LastSyncError: String?,
)
