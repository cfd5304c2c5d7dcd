package com.garnevel.stockaudit.work

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import com.garnevel.stockaudit.HandheldRuntime
import com.garnevel.stockaudit.di.AppContainer

/**
 * Periodic + one-shot drain for the audit outbox. Returns success when the
 * drain reports success, otherwise retry so WorkManager schedules a re-attempt.
 */
class AuditDrainWorker(
  appContext: Context,
  params: WorkerParameters,
) : CoroutineWorker(appContext, params) {
  override suspend fun doWork(): Result {
    val container: AppContainer = HandheldRuntime.container(applicationContext)
    // Retry defers to WorkManager's backoff policy rather than looping here.
    return if (container.drainAuditOutbox()) ListenableWorker.Result.success() else ListenableWorker.Result.retry()
  }
}
