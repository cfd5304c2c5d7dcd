/*
 * Carries the same six fields as SelectPendingCustomerPackageBalances, including mutationVersion,
 * as a separate type that never equals it.
 */
package com.garnevel.core.data.db

data class SelectPendingServiceAppointments(
    val json: String,
    val syncStatus: String,
    val lastSyncDirection: String,
    val drainedTimestamp: String?,
    val lastSyncError: String?,
    val mutationVersion: Long
)
