/*
 * Enqueues and cancels one periodic DrainWorker run through WorkManager. schedule and cancel share
 * the same scoped unique name, so cancel removes what schedule enqueued.
 */
package com.garnevel.fullservice.lite.work

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.garnevel.core.litehost.LiteHost
import java.util.concurrent.TimeUnit

/**
 * Schedules the periodic retail-mode [DrainWorker]: connectivity-gated, every 15 minutes.
 *
 * The unique-work name is host-namespaced via [LiteHost.scoped] (`fnb`, `retail-drain`).
 */
object DrainScheduler {

    private val uniqueName: String
        get() = LiteHost.scoped("fnb", "retail-drain")

    fun schedule(context: Context) {
        // Fifteen minutes is WorkManager's minimum periodic interval, and each run waits for a
        // connected network.
        val requiredConnection = PeriodicWorkRequestBuilder<DrainWorker>(
            repeatInterval = 15,
            repeatIntervalTimeUnit = TimeUnit.MINUTES,
        ).setConstraints(
            Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build(),
        ).build()
        // KEEP leaves an already enqueued run with this name untouched, so repeated schedule calls
        // don't restart its period.
        WorkManager.getInstance(context)
            .enqueueUniquePeriodicWork(
                uniqueName,
                ExistingPeriodicWorkPolicy.KEEP,
                requiredConnection,
            )
    }

    fun cancel(context: Context) {
        WorkManager.getInstance(context).cancelUniqueWork(uniqueName)
    }
}
