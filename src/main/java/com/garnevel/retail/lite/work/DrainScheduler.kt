package com.garnevel.retail.lite.work

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

/**
 * Schedules the offline queue drain to run ~every 15 minutes when the device has
 * a network connection (the unique-periodic minimum on Android).
 */
object DrainScheduler {
    /**
     * Unique work name; a second schedule call with the same name finds the existing job instead
     * of adding another.
     */
    private const val UNIQUE_NAME = "retail-drain"

    fun schedule(context: Context) {
        // WorkManager does not run periodic work more often than every 15 minutes, so this is the
        // shortest usable interval.
        val request = PeriodicWorkRequestBuilder<DrainWorker>(15, TimeUnit.MINUTES)
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build(),
            )
            .build()
        // KEEP leaves an already enqueued job untouched, so calling this on every start does not
        // reset its timer.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            UNIQUE_NAME,
            ExistingPeriodicWorkPolicy.KEEP,
            request,
        )
    }
}
