/*
 * Row shape for the customer package balance mirror, holding session counts, an optional expiry
 * time, the record's JSON copy and sync-tracking fields.
 */
package com.garnevel.core.data.db

data class CustomerPackageBalanceMirror(
    val customerPackageBalanceId: String,
    val customerId: String,
    val servicePackageId: String,
    val ticketId: String,
    val usedSessions: Long,
    val totalSessions: Long,
    val expiryEpochMillis: Long?,
    val status: String,
    val json: String,
    val syncStatus: String,
    val lastSyncDirection: String,
    val drainedTimestamp: String?,
    val lastSyncError: String?,
    val mutationVersion: Long,
    val issuanceOrdinal: Long
)
