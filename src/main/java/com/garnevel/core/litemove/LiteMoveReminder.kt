/*
 * Keeps a remind-after timestamp in private shared preferences and shows the reminder once the
 * current time reaches it. With nothing stored the threshold is 0, so it shows, and remindTomorrow
 * moves the threshold one day past the given time.
 */
package com.garnevel.core.litemove

import android.content.Context
import android.content.SharedPreferences

/// Persists the "remind me in a day" cooldown for the move reminder.
class LiteMoveReminder(context: Context) {
    private val preferences = context.applicationContext.getSharedPreferences(
        "${context.packageName}.litemove.reminder",
        Context.MODE_PRIVATE,
    )

    fun shouldShow(nowMillis: Long = System.currentTimeMillis()): Boolean =
        nowMillis >= preferences.getLong(KEY_REMIND_AFTER, 0L)

    fun remindTomorrow(nowMillis: Long = System.currentTimeMillis()) {
        preferences.edit()
            .putLong(KEY_REMIND_AFTER, nowMillis + DISMISS_MILLIS)
            .apply()
    }

    companion object {
        /**
         * 24 × 60 × 60 × 1,000 = 86,400,000 milliseconds.
         */
        const val DISMISS_MILLIS = 24L * 60L * 60L * 1_000L
        private const val KEY_REMIND_AFTER = "remindAfter"
    }
}
