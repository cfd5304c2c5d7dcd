/*
 * Pairs a JSON record with its sync status and direction, plus a nullable drained time and error.
 */
package com.garnevel.core.data.db

data class SelectAllCustomerPackageBalances (
    val json: String,
    val syncStatus: String,
    val lastSyncDirection: String,
    val drainedTimestamp: String?,
    val lastSyncError: String?
)
