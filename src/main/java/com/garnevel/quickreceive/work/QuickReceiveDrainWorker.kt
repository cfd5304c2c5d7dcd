/*
 * Background job that drains the quick-receive outbox through the app container. It reports
 * success when the drain call returns true and asks WorkManager to retry otherwise.
 */
package com.garnevel.quickreceive.work

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.garnevel.quickreceive.HandheldRuntime

class QuickReceiveDrainWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {
    override suspend fun doWork(): Result {
        val drained = HandheldRuntime.container(applicationContext).drainQuickReceiveOutbox()
        return if (drained) Result.success() else Result.retry()
    }
}
