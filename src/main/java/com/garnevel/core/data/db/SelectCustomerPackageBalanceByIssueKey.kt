package com.garnevel.core.data.db

/**
 * Json stays as unparsed text; DrainedTimestamp and LastSyncError may be null.
 */
data class SelectCustomerPackageBalanceByIssueKey(
    val Json: String,
    val SyncStatus: String,
    val LastSyncDirection: String,
    val DrainedTimestamp: String?,
    val LastSyncError: String?,
)
