/*
 * Runs a sync while publishing progress and outcome through two Compose states.
 */
package com.garnevel.core.posui.settings

import androidx.compose.runtime.MutableState

internal suspend fun runSync(
    actions: LiteSettingsActions,
    syncing: MutableState<Boolean>,
    syncMessage: MutableState<SyncMessage?>,
) {
    syncing.value = true
    // Clearing the old message first keeps a stale outcome from showing during the sync.
    syncMessage.value = null
    val result = actions.syncNow()
    syncing.value = false
    // A null imported count is checked first and means Failed; otherwise a pendingAfter of 0 gives
    // Done, while 3 or null gives NotAllSent.
    syncMessage.value = when {
        result.imported == null -> SyncMessage.Failed
        // An unknown pending count is treated as not everything sent.
        (result.pendingAfter ?: 1L) > 0 -> SyncMessage.NotAllSent
        else -> SyncMessage.Done(result.imported)
    }
}
