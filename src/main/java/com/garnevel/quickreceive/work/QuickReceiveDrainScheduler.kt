/*
 * Schedules the outbox drain worker through WorkManager in two ways: a recurring job every 15
 * minutes and a one-off run. Each is enqueued under its own unique name, and both wait for a
 * connected network.
 */
package com.garnevel.quickreceive.work

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

object QuickReceiveDrainScheduler {
    private const val PeriodicName = "quickreceive-drain-periodic"
    private const val ImmediateName = "quickreceive-drain-now"

    fun schedulePeriodic(context: Context) {
        val request = PeriodicWorkRequestBuilder<QuickReceiveDrainWorker>(15, TimeUnit.MINUTES)
            .setConstraints(connectedConstraint())
            .build()
        // KEEP leaves an existing periodic job in place, so repeated calls do not reset its
        // timing.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            PeriodicName,
            ExistingPeriodicWorkPolicy.KEEP,
            request,
        )
    }

    fun enqueueNow(context: Context) {
        val request = OneTimeWorkRequestBuilder<QuickReceiveDrainWorker>()
            .setConstraints(connectedConstraint())
            .build()
        // REPLACE cancels any pending one-off drain and enqueues this one, so only the latest
        // request remains.
        WorkManager.getInstance(context).enqueueUniqueWork(
            ImmediateName,
            ExistingWorkPolicy.REPLACE,
            request,
        )
    }

    /**
     * Any connected network type satisfies this constraint.
     */
    private fun connectedConstraint(): Constraints =
        Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()
}
