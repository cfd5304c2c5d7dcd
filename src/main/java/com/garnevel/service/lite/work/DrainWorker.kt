package com.garnevel.service.lite.work

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.garnevel.service.lite.ServiceLiteMode

/** Background drain; asks for a retry when the drain does not succeed. */
class DrainWorker(appContext: Context, params: WorkerParameters) :
    CoroutineWorker(appContext, params) {

    /**
     * A failed drain asks WorkManager to retry with backoff instead of waiting for the next
     * period.
     */
    override suspend fun doWork(): Result = if (ServiceLiteMode.container(applicationContext).drainNow()) {
        Result.success()
    } else {
        Result.retry()
    }
}
