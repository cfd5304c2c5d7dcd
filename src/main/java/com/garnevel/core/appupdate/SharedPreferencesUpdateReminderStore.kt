/*
 * Stores how many "later" deferrals have been used, keyed to the installed version code, in
 * private preferences. Reading for a version other than the stored one returns 0, so the count
 * starts over after an upgrade. A write stores the version and the count together in one edit.
 */
package com.garnevel.core.appupdate

import android.content.Context
import android.content.SharedPreferences

class SharedPreferencesUpdateReminderStore(
    context: Context,
) : UpdateReminderStore {
    private val prefs: SharedPreferences = context.applicationContext
        .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    override fun latersUsed(installedVersionCode: Int): Int =
        if (prefs.getInt(KEY_VERSION_CODE, -1) == installedVersionCode) {
            prefs.getInt(KEY_LATERS_USED, 0)
        } else 0

    override fun setLatersUsed(installedVersionCode: Int, count: Int) {
        prefs.edit()
            .putInt(KEY_VERSION_CODE, installedVersionCode)
            .putInt(KEY_LATERS_USED, count)
            .apply()
    }

    private companion object {
        const val PREFS_NAME = "garnevel_update_reminders"
        const val KEY_VERSION_CODE = "installedVersionCode"
        const val KEY_LATERS_USED = "latersUsed"
    }
}
