/*
 * Schedules and cancels one unique periodic WorkManager job that runs DrainWorker while the device
 * is online; both methods find the job by the same LiteHost-scoped name.
 */
package com.garnevel.service.lite.work

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.garnevel.core.litehost.LiteHost
import java.util.concurrent.TimeUnit

object DrainScheduler {
    /** Unique periodic-work name, scoped through [LiteHost]. */
    private val uniqueName: String
        get() = LiteHost.scoped("service", "retail-drain")

    fun schedule(context: Context) {
        // Fifteen minutes is WorkManager's minimum periodic interval.
        val request = PeriodicWorkRequestBuilder<DrainWorker>(15, TimeUnit.MINUTES)
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build(),
            )
            .build()
        // KEEP leaves an existing job under this name untouched, so repeated calls neither replace
        // nor restart it.
        WorkManager.getInstance(context)
            .enqueueUniquePeriodicWork(uniqueName, ExistingPeriodicWorkPolicy.KEEP, request)
    }

    fun cancel(context: Context) {
        WorkManager.getInstance(context).cancelUniqueWork(uniqueName)
    }
}
