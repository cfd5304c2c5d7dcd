package com.garnevel.core.appupdate

/** In-memory [UpdateReminderStore]: the count lives only as long as the process. */
internal class InMemoryUpdateReminderStore : UpdateReminderStore {
    // -1: no version recorded yet.
    private var versionCode = -1
    private var count = 0

    /**
     * A count stored for another installed version reads as 0, so installing a new version resets
     * it.
     */
    @Synchronized override fun latersUsed(installedVersionCode: Int): Int =
        if (versionCode == installedVersionCode) count else 0

    @Synchronized override fun setLatersUsed(installedVersionCode: Int, count: Int) {
        versionCode = installedVersionCode
        this.count = count
    }
}
