/*
 * Runs as a CoroutineWorker, so doWork suspends off the main thread, and its Result decides
 * whether WorkManager reschedules the run under backoff.
 */
package com.garnevel.retail.lite.work

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.garnevel.retail.lite.RetailApp

/** Background worker that runs [com.garnevel.retail.lite.di.AppContainer.drainNow]; retries when it reports failure. */
class DrainWorker(appContext: Context, params: WorkerParameters) : CoroutineWorker(appContext, params) {
    override suspend fun doWork(): Result {
        // The cast throws ClassCastException if the process Application is not RetailApp.
        val container = (applicationContext as RetailApp).container
        return if (container.drainNow()) Result.success() else Result.retry()
    }
}
