package com.garnevel.core.appupdate

/**
 * The "remind me later" mechanic's knobs.
 */
internal object UpdateReminderPolicy {
    /**
     * Taps of "Remind me later" a cashier gets before the update is enforced, counted per
     * installed build (see [UpdateReminderStore.latersUsed] and [updateReminderFor]).
     */
    const val MAX_LATERS = 2

    /** A dismissed ("Remind me later") alert stays away this many hours before asking again. */
    const val SNOOZE_HOURS = 3
    const val SNOOZE_MILLIS = SNOOZE_HOURS * 60L * 60L * 1000L
}
