/*
 * Groups json, syncStatus and lastSyncDirection with a nullable drainedTimestamp and
 * lastSyncError, plus a mutationVersion Long.
 */
package com.garnevel.core.data.db

data class SelectPendingCustomerPackageBalances(
    val json: String,
    val syncStatus: String,
    val lastSyncDirection: String,
    val drainedTimestamp: String?,
    val lastSyncError: String?,
    val mutationVersion: Long
)
