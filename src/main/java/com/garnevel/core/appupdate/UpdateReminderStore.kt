package com.garnevel.core.appupdate

/**
 * Storage for the launch-alert "remind me later" counter, free of Android types.
 *
 * Keyed by [installedVersionCode], so each installed build has its own count.
 */
interface UpdateReminderStore {
    fun latersUsed(installedVersionCode: Int): Int
    fun setLatersUsed(installedVersionCode: Int, count: Int)
}
