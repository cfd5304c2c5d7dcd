/*
 * Defines the read-only sync bookkeeping that entities taking part in syncing expose.
 */
package com.garnevel.core.model

import java.time.OffsetDateTime

interface SyncEntity {
    val syncStatus: SyncStatus
    val drainedTimestamp: OffsetDateTime?
    val lastSyncDirection: SyncDirection
    val lastSyncError: String?
}
