package com.garnevel.qsr.lite.work

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.garnevel.core.litehost.LiteHost
import java.util.concurrent.TimeUnit

/**
 * Owns the ONE unique periodic drain job (Lite mode).
 */
object DrainScheduler {

    // Unique-work name, scoped through LiteHost.
    private val uniqueName get() = LiteHost.scoped("qsr", "retail-drain")

    /** Enqueue the drain job, running repeatedly once the device is online. Idempotent. */
    fun schedule(context: Context) {
        // 15 minutes is the shortest interval WorkManager allows for periodic work; shorter values
        // are raised to it.
        val request = PeriodicWorkRequestBuilder<DrainWorker>(15, TimeUnit.MINUTES)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        // KEEP leaves an already-enqueued job and its schedule as they are, which is what makes
        // repeated calls idempotent.
        WorkManager.getInstance(context)
            .enqueueUniquePeriodicWork(uniqueName, ExistingPeriodicWorkPolicy.KEEP, request)
    }

    /**
     * Cancels by the same scoped name that schedule enqueues.
     */
    fun cancel(context: Context) {
        WorkManager.getInstance(context).cancelUniqueWork(uniqueName)
    }
}
