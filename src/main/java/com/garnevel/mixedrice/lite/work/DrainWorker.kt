package com.garnevel.mixedrice.lite.work

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.garnevel.mixedrice.lite.CampurLiteMode

/** Worker that runs the lite-mode drain; asks for a retry when the drain reports failure. */
class DrainWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        val container = CampurLiteMode.container(applicationContext)
        // A false result asks WorkManager to retry with backoff instead of waiting for the next
        // period.
        return if (container.drainNow()) Result.success() else Result.retry()
    }
}
