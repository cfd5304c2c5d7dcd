package com.garnevel.core.appupdate

import android.app.Application
import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.garnevel.core.appupdate.work.UpdateCheckSchedule
import com.garnevel.core.appupdate.work.UpdateCheckWorker
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * The app-update engine's **headless core**: schedules the periodic update check and runs one refresh at
 * engagement.
 */
object AppUpdate {

    /**
     * SupervisorJob keeps one failed child from cancelling the scope, so later launches still run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** Schedules the daily update check (dropping any legacy-named schedules) and refreshes once now. */
    fun <T> install(app: T) where T : Application, T : AppUpdateHost {
        val workManager = WorkManager.getInstance(app)
        // Legacy names are cancelled first so an older schedule never runs alongside the current
        // one.
        for (name in UpdateCheckSchedule.LEGACY_UNIQUE_NAMES) {
            workManager.cancelUniqueWork(name)
        }
        val request = PeriodicWorkRequestBuilder<UpdateCheckWorker>(1, TimeUnit.DAYS)
            .setConstraints(
                Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build(),
            )
            .build()
        // UPDATE changes an existing schedule's request in place, so interval or constraint
        // changes apply without re-enqueueing.
        workManager.enqueueUniquePeriodicWork("garnevel-update-check", ExistingPeriodicWorkPolicy.UPDATE, request)
        // Refresh failures are swallowed here; the periodic check still covers this run.
        scope.launch { runCatching { app.updateController.refresh() } }
    }

    /** The single engagement entry point. */
    fun <T> start(app: T, distribution: AppDistribution) where T : Application, T : AppUpdateHost =
        startUpdates(distribution, install = { install(app) }, cancelScheduled = { cancelScheduled(app) })

    /** Cancels every known update-check schedule, legacy names included. */
    fun cancelScheduled(context: Context) {
        val workManager = WorkManager.getInstance(context)
        // This list must include the name install enqueues, or the current schedule would survive
        // cancellation.
        for (name in UpdateCheckSchedule.LEGACY_UNIQUE_NAMES + "garnevel-update-check") {
            workManager.cancelUniqueWork(name)
        }
    }
}
