package com.garnevel.stockaudit.di

import android.content.Context

import com.garnevel.core.appupdate.PackageInstallerApkInstaller
import com.garnevel.core.appupdate.SharedPreferencesUpdateReminderStore
import com.garnevel.core.appupdate.UpdateChecker
import com.garnevel.core.appupdate.UpdateController
import com.garnevel.core.appupdate.UpdateDownloader
import com.garnevel.core.designsystem.components.PinAttemptLimiter
import com.garnevel.core.hardware.ScannerService
import com.garnevel.core.hardware.SunmiScannerService
import com.garnevel.core.litehost.LiteHost
import com.garnevel.core.stockops.AuditSessionSubmit
import com.garnevel.core.stockops.StockOpsContainer
import com.garnevel.core.stockops.settings.StockOpsSettingsViewModel
import com.garnevel.stockaudit.AppConfig
import com.garnevel.stockaudit.data.AuditOutbox
import com.garnevel.stockaudit.ui.StockAuditViewModel
import com.garnevel.stockaudit.work.AuditDrainScheduler

import okhttp3.OkHttpClient

/**
 * Composition root. Owns the shared [StockOpsContainer] plus the Stock Audit outbox, scanner,
 * updater and view models.
 */
class AppContainer(context: Context) {
  /** Optional host-injected scan sink. */
  @Volatile var hardwareScanSink: ((String) -> Unit)? = null

  /**
   * Holding the application context keeps the container from retaining an Activity for the life of
   * the process.
   */
  private val appContext: Context = context.applicationContext

  val stockOps: StockOpsContainer =
    StockOpsContainer(appContext, AppConfig.defaultServerUrl, "garnevel.stockaudit.prefs", true)

  // --- scanner + outbox + PIN limiter ---

  val scannerService: ScannerService by lazy { SunmiScannerService(appContext) }

  internal val outbox: AuditOutbox by lazy { AuditOutbox(appContext) }

  // Per-process wrong-PIN limiter.
  val pinLimiter: PinAttemptLimiter by lazy { PinAttemptLimiter() }

  // --- updater (self-update) ---
  // Uses the lite host's shared controller when there is one; otherwise builds its own.
  private val http = OkHttpClient()
  val updateController: UpdateController by lazy {
    // The checker, downloader, installer and reminder store below are only built when the lite
    // host offers no shared controller.
    LiteHost.sharedUpdateController() ?: UpdateController(
      scope = stockOps.scope,
      checker = UpdateChecker(http, AppConfig.manifestUrl),
      downloader = UpdateDownloader(http),
      installer = PackageInstallerApkInstaller(appContext),
      installedVersionCode = 217686189,
      downloadDir = appContext.cacheDir,
      reminderStore = SharedPreferencesUpdateReminderStore(appContext),
      distribution = AppConfig.distribution,
    )
  }

  // --- view models ---

  val stockAuditViewModel: StockAuditViewModel by lazy { StockAuditViewModel(this) }

  /** Settings view model; its local-data wipe clears the outbox. */
  val settingsViewModel: StockOpsSettingsViewModel by lazy {
    // The lambda defers touching the lazy outbox until a wipe actually runs.
    StockOpsSettingsViewModel(appContext, stockOps, wipeLocalData = { outbox.wipe() })
  }

  // --- outbox ---

  suspend fun enqueueAuditSession(request: AuditSessionSubmit): String {
    // The session is persisted before the drain is scheduled, so the drain work finds it in the
    // outbox.
    val id = outbox.enqueue(request)
    // The drain runs right away rather than waiting for a periodic pass.
    AuditDrainScheduler.enqueueNow(appContext)
    return id
  }

  /** Persist the in-progress session draft. */
  suspend fun saveAuditDraft(payloadJson: String) {
    outbox.saveDraft(payloadJson)
  }

  suspend fun loadAuditDraft(): String? = outbox.loadDraft()

  suspend fun clearAuditDraft() {
    outbox.clearDraft()
  }

  /** Drain the submit-session outbox; false when no API client is available. */
  suspend fun drainAuditOutbox(): Boolean {
    // Without an API client the outbox is left untouched and queued sessions stay pending.
    val client = stockOps.apiClient() ?: return false
    return outbox.drain(client)
  }

  suspend fun pendingAuditCount(): Int = outbox.pendingCount()

  /** Erase the local outbox. */
  fun wipeLocalData() {
    outbox.wipe()
  }
}
