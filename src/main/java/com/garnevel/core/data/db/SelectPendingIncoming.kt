package com.garnevel.core.data.db

/**
 * Has no MutationVersion, unlike the balance and appointment rows; two fields may be null.
 */
data class SelectPendingIncoming(
    val Json: String,
    val SyncStatus: String,
    val LastSyncDirection: String,
    val DrainedTimestamp: String?,
    val LastSyncError: String?
)
