/*
 * Runs one background update check for WorkManager, using the update controller that the
 * application context must provide, and maps each outcome to a WorkManager result.
 */
package com.garnevel.core.appupdate.work

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.garnevel.core.appupdate.AppUpdateHost

/** Checks for an update in the background. */
class UpdateCheckWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        // Without an AppUpdateHost there is no controller, so the run fails rather than retries.
        val host = applicationContext as? AppUpdateHost ?: return Result.failure()
        // No self-updates means nothing to check, which counts as success.
        if (!host.updateController.selfUpdates) return Result.success()
        // A normal return from refresh gives success; any throw becomes retry.
        return runCatching { host.updateController.refresh() }
            .fold(
                onSuccess = { Result.success() },
                // Let WorkManager back off and try again later.
                onFailure = { Result.retry() },
            )
    }
}
