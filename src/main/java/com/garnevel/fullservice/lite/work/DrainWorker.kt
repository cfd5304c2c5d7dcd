package com.garnevel.fullservice.lite.work

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.garnevel.fullservice.lite.FnbLiteMode

/**
 * Entry point for the periodic sync drain. Succeeds when the drain completes,
 * otherwise asks WorkManager to retry later.
 */
class DrainWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        val container = FnbLiteMode.container(applicationContext)
        // A failed drain returns retry, so WorkManager reruns it after backoff instead of waiting
        // for the next period.
        return if (container.drainNow()) Result.success() else Result.retry()
    }
}
