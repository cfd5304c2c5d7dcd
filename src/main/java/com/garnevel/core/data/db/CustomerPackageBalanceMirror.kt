package com.garnevel.core.data.db

/**
 * Nullable fields are the only ones that may be absent; every other field must be set.
 */
data class CustomerPackageBalanceMirror(
    val CustomerPackageBalanceId: String,
    val CustomerId: String,
    val ServicePackageId: String,
    val TicketId: String,
    val UsedSessions: Long,
    val TotalSessions: Long,
    val ExpiryEpochMillis: Long?,
    val Status: String,
    val Json: String,
    val SyncStatus: String,
    val LastSyncDirection: String,
    val DrainedTimestamp: String?,
    val LastSyncError: String?,
    val MutationVersion: Long,
    val IssuanceOrdinal: Long
)
