package com.garnevel.feature.waiter.ui.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import com.garnevel.feature.waiter.R

internal suspend fun settingsSyncNow(vm: SettingsViewModel, ctx: Context, syncStatus: MutableState<String>) {
    // Cleared first so the previous result is not shown while the sync runs.
    syncStatus.value = ""
    // null means the sync failed, otherwise it is the number of synced items
    val n = vm.syncNow()
    syncStatus.value =
        if (n != null) {
            // n fills the count placeholder in items_synced_count.
            ctx.getString(R.string.items_synced_count, n)
        } else {
            ctx.getString(R.string.items_sync_failed)
        }
}
