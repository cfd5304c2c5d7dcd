package com.garnevel.core.data.db

/**
 * The record lives in Json as text, and only its sync state columns are typed.
 */
data class SelectAllCustomerPackageBalances (
    val Json: String,
    val SyncStatus: String,
    val LastSyncDirection: String,
    val DrainedTimestamp: String?,
    val LastSyncError: String?
)
