package com.garnevel.core.data.db

/**
 * Has the same sync columns as the incoming and outbound rows, plus MutationVersion.
 */
data class SelectPendingCustomerPackageBalances(
    val Json: String,
    val SyncStatus: String,
    val LastSyncDirection: String,
    val DrainedTimestamp: String?,
    val LastSyncError: String?,
    val MutationVersion: Long
)
