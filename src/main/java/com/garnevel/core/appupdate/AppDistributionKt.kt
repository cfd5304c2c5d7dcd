@file:JvmName("AppDistributionKt")

package com.garnevel.core.appupdate

/**
 * The ONE gate deciding whether engagement starts the self-updating engine: a build that self-updates runs
 * [install]; any other build runs [cancelScheduled] so no update checks stay scheduled for it.
 */
internal fun startUpdates(
    distribution: AppDistribution,
    install: () -> Unit,
    cancelScheduled: () -> Unit,
) {
    // Exactly one callback runs, so a build that does not self-update always clears stale
    // schedules.
    if (distribution.selfUpdates) install() else cancelScheduled()
}
