package com.garnevel.shelf.work

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

/**
 * Keeps the Shelf outbox draining: a periodic background floor plus on-demand "kick" passes.
 * Both only run while connected; a kicked pass retries with exponential backoff.
 */
object ShelfDrainScheduler {
    /**
     * Two separate unique names, so a kick never replaces or cancels the periodic chain, and the
     * periodic work never replaces a kick.
     */
    private const val PERIODIC = "shelf-drain"
    private const val KICK = "shelf-drain-now"
    private val connected = Constraints.Builder()
        .setRequiredNetworkType(NetworkType.CONNECTED)
        .build()

    fun schedule(context: Context) {
        // Fifteen minutes is WorkManager's minimum periodic interval. Shorter values are raised to
        // it.
        val request = PeriodicWorkRequestBuilder<ShelfDrainWorker>(15, TimeUnit.MINUTES)
            .setConstraints(connected)
            .build()
        // KEEP leaves an existing schedule in place, so calling this on every start does not reset
        // the period.
        WorkManager.getInstance(context)
            .enqueueUniquePeriodicWork(PERIODIC, ExistingPeriodicWorkPolicy.KEEP, request)
    }

    /** Runs one drain pass now; REPLACE folds repeats into a single pending pass. */
    fun kick(context: Context) {
        // Backoff starts at 30 s and doubles per retry: 30, 60, 120 s, and so on, up to
        // WorkManager's cap.
        val request = OneTimeWorkRequestBuilder<ShelfDrainWorker>()
            .setConstraints(connected)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .build()
        // REPLACE also cancels a kick that is already running.
        WorkManager.getInstance(context)
            .enqueueUniqueWork(KICK, ExistingWorkPolicy.REPLACE, request)
    }
}
