/*
 * Closed set of sync states; only Pending carries a count.
 */
package com.garnevel.core.designsystem.components

sealed interface KhaiDSyncState {
    data object Synced : KhaiDSyncState
    data class Pending(val count: Int) : KhaiDSyncState
    data object Offline : KhaiDSyncState
}
