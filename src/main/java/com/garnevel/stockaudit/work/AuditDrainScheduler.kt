package com.garnevel.stockaudit.work

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

/**
 * Schedules [AuditDrainWorker]:
 *
 * - [schedulePeriodic] — recurring 15-minute drain while the network is up
 *   (unique work, so a second call to the same name keeps the existing schedule).
 * - [enqueueNow] — one-shot drain, replacing any pending one.
 */
object AuditDrainScheduler {
  /**
   * These names are the uniqueness keys; renaming one leaves work already scheduled under the old
   * name still running.
   */
  private const val PeriodicName = "stockaudit-drain-periodic"
  private const val ImmediateName = "stockaudit-drain-now"

  /** Recurring drain; an existing schedule is kept. */
  fun schedulePeriodic(context: Context) {
    // Fifteen minutes is the shortest interval WorkManager allows for periodic work, so a smaller
    // value would not make drains run more often.
    val request = PeriodicWorkRequestBuilder<AuditDrainWorker>(15, TimeUnit.MINUTES)
      .setConstraints(connectedConstraint())
      .build()
    WorkManager.getInstance(context).enqueueUniquePeriodicWork(
      PeriodicName,
      ExistingPeriodicWorkPolicy.KEEP,
      request,
    )
  }

  /** One-shot drain; replaces any pending immediate drain. */
  fun enqueueNow(context: Context) {
    val request = OneTimeWorkRequestBuilder<AuditDrainWorker>()
      .setConstraints(connectedConstraint())
      .build()
    // REPLACE cancels any pending or running one-shot drain under this name, so repeated calls
    // collapse into a single drain.
    WorkManager.getInstance(context).enqueueUniqueWork(
      ImmediateName,
      ExistingWorkPolicy.REPLACE,
      request,
    )
  }

  private fun connectedConstraint(): Constraints =
    Constraints.Builder()
      .setRequiredNetworkType(NetworkType.CONNECTED)
      .build()
}
