package com.garnevel.qsr.lite.work

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import com.garnevel.qsr.lite.QsrLiteMode

/** WorkManager entry point for Lite mode: one drain pass, scheduled by [DrainScheduler] to run once online. */
class DrainWorker(appContext: Context, params: WorkerParameters) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): ListenableWorker.Result {
        val container = QsrLiteMode.container(applicationContext)
        // A false from drainNow() asks WorkManager to retry with backoff instead of waiting for
        // the next period.
        return if (container.drainNow()) ListenableWorker.Result.success() else ListenableWorker.Result.retry()
    }
}
