package com.garnevel.mixedrice.lite.work

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.garnevel.core.litehost.LiteHost
import java.util.concurrent.TimeUnit

/**
 * Registers the lite periodic drain. 15-min minimum is WorkManager's floor; we set that and rely
 * on connectivity gating to avoid wasted attempts.
 */
object DrainScheduler {

    /**
     * The same scoped name is used by schedule and cancel, so cancel removes exactly the work
     * registered here.
     */
    private val uniqueName get() = LiteHost.scoped("campur", "retail-drain")

    fun schedule(context: Context) {
        val work = PeriodicWorkRequestBuilder<DrainWorker>(15, TimeUnit.MINUTES)
            .setConstraints(
                Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build(),
            )
            .build()
        // KEEP leaves an already-registered drain and its timing untouched, so repeated schedule
        // calls do not restart the period.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            uniqueName,
            ExistingPeriodicWorkPolicy.KEEP,
            work,
        )
    }

    fun cancel(context: Context) {
        WorkManager.getInstance(context).cancelUniqueWork(uniqueName)
    }
}
