package com.garnevel.shelf.work

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import com.garnevel.shelf.HandheldRuntime

/**
 * Drains the Shelf outbox to the server on the schedule from [ShelfDrainScheduler]. Returns
 * success when the drain reports it finished, retry otherwise.
 */
class ShelfDrainWorker(appContext: Context, params: WorkerParameters) :
    CoroutineWorker(appContext, params) {
    /**
     * Result.retry() uses the request's backoff: exponential for kicks, WorkManager's default for
     * the periodic request.
     */
    override suspend fun doWork(): ListenableWorker.Result {
        val container = HandheldRuntime.container(applicationContext)
        // A false result retries. An exception thrown here is not caught, so that run ends as a
        // failure instead.
        val drained = container.drainNow()
        return if (drained) ListenableWorker.Result.success() else ListenableWorker.Result.retry()
    }
}
