package com.garnevel.count.work

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.garnevel.count.HandheldRuntime
import com.garnevel.count.di.AppContainer

/** Drains through the app container; asks for a retry when the drain fails. */
open class DrainWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        val container: AppContainer = HandheldRuntime.container(applicationContext)
        // When drainNow returns false, WorkManager retries under its backoff policy instead of
        // recording success.
        return if (container.drainNow()) Result.success() else Result.retry()
    }
}
