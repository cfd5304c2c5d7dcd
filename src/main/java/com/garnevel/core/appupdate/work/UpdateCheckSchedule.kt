package com.garnevel.core.appupdate.work

/** Names and interval of the periodic update check work. */
object UpdateCheckSchedule {
    /**
     * The unique work name, so enqueueing again reuses one schedule rather than adding another.
     */
    const val UNIQUE_NAME = "garnevel-update-check"

    /** Unique work names used for the update check by earlier builds. */
    val LEGACY_UNIQUE_NAMES = listOf(
        "retail-update-check",
        "stall-update-check",
        "stocktake-update-check",
        "waiter-update-check",
    )
    const val INTERVAL_DAYS = 1L
}
