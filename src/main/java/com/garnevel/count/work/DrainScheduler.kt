/*
 * Asks WorkManager to run DrainWorker every fifteen minutes, and only while a network connection
 * is available.
 */
package com.garnevel.count.work

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

/** Registers the periodic drain work, kept if already scheduled. */
object DrainScheduler {
    private const val UNIQUE_NAME = "stocktake-drain"

    fun schedule(context: Context) {
        // Fifteen minutes is the shortest interval WorkManager allows for periodic work.
        val request = PeriodicWorkRequest.Builder(DrainWorker::class.java, 15L, TimeUnit.MINUTES)
            .setConstraints(
                Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build(),
            )
            .build()
        // Repeated calls leave the existing schedule and its timing untouched rather than
        // restarting the period.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            UNIQUE_NAME,
            ExistingPeriodicWorkPolicy.KEEP,
            request,
        )
    }
}
