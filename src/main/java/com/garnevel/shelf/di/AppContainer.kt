package com.garnevel.shelf.di

import android.content.Context
import com.garnevel.core.appupdate.PackageInstallerApkInstaller
import com.garnevel.core.appupdate.SharedPreferencesUpdateReminderStore
import com.garnevel.core.appupdate.UpdateChecker
import com.garnevel.core.appupdate.UpdateController
import com.garnevel.core.appupdate.UpdateDownloader
import com.garnevel.core.designsystem.components.PinAttemptLimiter
import com.garnevel.core.litehost.LiteHost
import com.garnevel.core.stockops.StockOpsContainer
import com.garnevel.core.stockops.session.StockOpsPinEntryViewModel
import com.garnevel.core.stockops.settings.StockOpsSettingsViewModel
import com.garnevel.shelf.AppConfig
import com.garnevel.shelf.net.NetworkMonitor
import com.garnevel.shelf.net.ShelfApi
import com.garnevel.shelf.net.ShelfApiClient
import com.garnevel.shelf.queue.ActionQueue
import com.garnevel.shelf.queue.ShelfDatabase
import com.garnevel.shelf.ui.ShelfViewModel
import com.garnevel.shelf.work.ShelfDrainScheduler
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

/**
 * Shelf's manual dependency container. Most pieces are built lazily on
 * first use.
 */
class AppContainer(context: Context) {
    /**
     * Holds the application context so a passed Activity is not kept alive by the container.
     */
    private val appContext = context.applicationContext

    /**
     * Shared Stock Ops foundation: provisioning store, session, employee
     * directory and the application scope.
     */
    val stockOps = StockOpsContainer(
        context = appContext,
        defaultServerUrl = AppConfig.defaultServerUrl,
        languagePrefs = "garnevel.shelf.prefs",
    )

    /**
     * One client serves the update checker, the downloader and every ShelfApiClient, so they share
     * its connection pool and timeouts.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .build()

    /**
     * The update engine. Reuses the controller shared through the
     * LiteHost registry when there is one; otherwise builds a local one.
     */
    val updateController: UpdateController by lazy {
        // A controller registered through LiteHost always wins; the local one is built only when
        // none is shared.
        LiteHost.sharedUpdateController() ?: UpdateController(
            scope = stockOps.scope,
            checker = UpdateChecker(http, AppConfig.manifestUrl),
            downloader = UpdateDownloader(http),
            installer = PackageInstallerApkInstaller(appContext),
            installedVersionCode = 217686189,
            downloadDir = appContext.cacheDir,
            reminderStore = SharedPreferencesUpdateReminderStore(appContext),
        )
    }

    /** PIN attempt back-off used by the entry PIN screen. */
    private val entryPinLimiter by lazy { PinAttemptLimiter() }

    /**
     * PIN entry wired with its limiter, remote PIN verification,
     * re-auth through a fresh API client and an update check.
     */
    val entryPinViewModel: StockOpsPinEntryViewModel by lazy {
        // remoteVerifyPin yields null both when unprovisioned and when verification throws.
        StockOpsPinEntryViewModel(
            scope = stockOps.scope,
            session = stockOps.session,
            employeeDirectory = stockOps.employeeDirectory,
            limiter = entryPinLimiter,
            verify = { pin ->
                stockOps.apiClient()?.let { runCatching { it.verifyPin(pin) }.getOrNull() }
            },
            apiClient = { stockOps.apiClient() },
            refreshUpdate = { updateController.refreshSafely() },
        )
    }

    private val database by lazy { ShelfDatabase(appContext) }

    /** Shared action queue; old history is pruned when it is created. */
    val queue: ActionQueue by lazy { ActionQueue(database.actionStore).apply { pruneHistory() } }

    val network: NetworkMonitor by lazy { NetworkMonitor(appContext) }

    /** Runtime sink for hardware scanner input. */
    @Volatile
    var hardwareScanSink: ((String) -> Unit)? = null

    /**
     * Builds a new client from the current credentials on every call, so a change of provisioning
     * applies at the next call. Null while unprovisioned.
     */
    fun shelfApi(): ShelfApi? =
        stockOps.provisioningStore.credentials()?.let { creds ->
            ShelfApiClient(creds.baseUrl, creds.token, http)
        }

    /**
     * One drain for the signed-in employee. Returns true when there is
     * nothing to drain (no credentials or no employee), when auth expired,
     * or when nothing is left waiting for this employee; false otherwise.
     */
    suspend fun drainNow(): Boolean {
        // With no credentials or no signed-in employee there is nothing that could be sent, so
        // this reports done.
        val api = shelfApi() ?: return true
        val employee = stockOps.session.employee.value?.employeeId
            ?: return true
        val report = queue.drain(employee, api::send)
        // An expired token also counts as finished; only actions still waiting for this employee
        // after the drain return false.
        return report.authExpired || queue.waitingFor(employee).isEmpty()
    }

    val settingsViewModel: StockOpsSettingsViewModel by lazy {
        // Referring to shelfViewModel here works because both are lazy; it is built on the first
        // transition.
        StockOpsSettingsViewModel(
            appContext = appContext,
            container = stockOps,
            // Provisioning changes drop queued actions and list state.
            wipeLocalData = {
                queue.clearAll()
                shelfViewModel.reset()
            },
        )
    }

    /** Clears the action queue and resets the shelf list state. */
    fun wipeLocalData() {
        queue.clearAll()
        shelfViewModel.reset()
    }

    /**
     * The shelf list view model; queued actions kick the drain scheduler.
     */
    val shelfViewModel: ShelfViewModel by lazy {
        // Credentials are read inside each lambda, so a reprovision shows up without rebuilding
        // this view model. Branding falls back from store name to org name to an empty string.
        ShelfViewModel(
            scope = stockOps.scope,
            api = { shelfApi() },
            queue = queue,
            cache = database.cache,
            storeId = { stockOps.provisioningStore.credentials()?.storeId },
            storeName = {
                stockOps.provisioningStore.credentials()?.let { it.storeName ?: it.orgName }.orEmpty()
            },
            deviceId = { stockOps.provisioningStore.credentials()?.deviceId },
            scheduleDrain = { ShelfDrainScheduler.kick(appContext) },
        )
    }
}
