/*
 * Builds and wires the app's dependencies in one place. The encrypted stores, provisioning store
 * and language setup are created when the container is constructed, while the database, its stores
 * and the view models are built on first read. Server clients are built fresh on each call from
 * the stored credentials and return null until the device is provisioned. Queued stock-take
 * messages leave through drainNow, which runs one drain at a time under a mutex. It checks server
 * support when work is pending, runs the drain coordinator on the IO dispatcher, records
 * superseded counts and signals drainCompleted. View models receive either the container itself or
 * lambdas that call back into it, so they see the current credentials each time they use them.
 */
package com.garnevel.count.di

import android.content.Context
import com.garnevel.core.appupdate.PackageInstallerApkInstaller
import com.garnevel.core.appupdate.SharedPreferencesUpdateReminderStore
import com.garnevel.core.appupdate.UpdateChecker
import com.garnevel.core.appupdate.UpdateController
import com.garnevel.core.appupdate.UpdateDownloader
import com.garnevel.core.appupdate.relaunchFromScratch
import com.garnevel.core.data.EmployeeStore
import com.garnevel.core.data.LocalDataWiper
import com.garnevel.core.data.MessageOutbox
import com.garnevel.core.data.MirrorDatabase
import com.garnevel.core.data.ProductStore
import com.garnevel.core.data.StockTakeStore
import com.garnevel.core.data.db.GarneVelDatabase
import com.garnevel.core.designsystem.components.PinAttemptLimiter
import com.garnevel.core.i18n.LanguageController
import com.garnevel.core.litehost.LiteHost
import com.garnevel.core.model.DemoRoster
import com.garnevel.core.model.DemoRosterRow
import com.garnevel.core.provisioning.ProvisioningClient
import com.garnevel.core.provisioning.ProvisioningStore
import com.garnevel.core.provisioning.RequestContext
import com.garnevel.core.provisioning.isDemoSignInAllowed
import com.garnevel.core.setupui.SetupCodeViewModel
import com.garnevel.core.sync.EmployeeSyncClient
import com.garnevel.core.sync.OkHttpDrainTransport
import com.garnevel.core.sync.ProductLookupClient
import com.garnevel.core.sync.StockTakeDrainCoordinator
import com.garnevel.count.AppConfig
import com.garnevel.count.data.AndroidSecureStore
import com.garnevel.count.data.createDatabase
import com.garnevel.count.domain.CountSessionStore
import com.garnevel.count.domain.EmployeeRoster
import com.garnevel.count.domain.HeldCountPoster
import com.garnevel.count.domain.HeldCountStore
import com.garnevel.count.domain.SupersededCountStore
import com.garnevel.count.net.EmployeePinClient
import com.garnevel.count.net.LocationClient
import com.garnevel.count.net.RollBackPreviewClient
import com.garnevel.count.net.SharedCountsClient
import com.garnevel.count.net.StockTakeProgressClient
import com.garnevel.count.ui.count.CountViewModel
import com.garnevel.count.ui.held.HeldCountsViewModel
import com.garnevel.count.ui.pin.PinEntryContainer
import com.garnevel.count.ui.pin.PinEntryViewModel
import com.garnevel.count.ui.posted.PostedViewModel
import com.garnevel.count.ui.session.SessionSetupContainer
import com.garnevel.count.ui.session.SessionSetupViewModel
import com.garnevel.count.ui.settings.SettingsViewModel
import com.garnevel.count.ui.start.StartViewModel
import java.time.OffsetDateTime
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.sync.Mutex
import okhttp3.OkHttpClient

/**
 * Hand-rolled dependency container. Expensive dependencies (the database, its stores
 * and the view models) are lazy, so they are only built the first time they are read.
 */
class AppContainer(context: Context) : SessionSetupContainer, PinEntryContainer {

    /** Current receiver for hardware scanner input, if any. */
    @Volatile
    var hardwareScanSink: ((String) -> Unit)? = null

    /**
     * SupervisorJob keeps one failed child, such as a launched drain, from cancelling the scope or
     * its other children. Main.immediate runs a launch in place when the caller is already on the
     * main thread.
     */
    override val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val appContext = context.applicationContext
    /**
     * A single client is passed to every server client built below, so they all share its
     * connection pool.
     */
    private val http = OkHttpClient()
    /**
     * Lets drainNow run only one drain at a time; further calls wait for the lock.
     */
    private val drainMutex = Mutex()
    /**
     * Backing store for the provisioning, request-context, session, held-count and
     * superseded-count stores declared below.
     */
    private val secureStore = AndroidSecureStore(appContext)

    override val provisioningStore: ProvisioningStore =
        ProvisioningStore(secureStore)

    /**
     * The in-app language for this device. The provisioned language is applied as soon
     * as the container is built.
     */
    val languageController: LanguageController =
        LanguageController(appContext, "garnevel.stocktake.prefs").also {
            // This runs during construction and reads provisioningStore, so provisioningStore must
            // stay declared above this property, because Kotlin initializes properties in
            // declaration order.
            it.applyProvisionedLanguage(provisioningStore.language())
        }

    val requestContext = RequestContext(secureStore)

    /** Device-encrypted store of in-progress counting sessions. */
    override val countSessionStore: CountSessionStore = CountSessionStore(secureStore)

    /** Device-encrypted tally of the counts the drain reported as superseded. */
    val supersededCountStore: SupersededCountStore =
        SupersededCountStore(secureStore)

    /** Device-encrypted store of held counts. */
    override val heldCountStore: HeldCountStore = HeldCountStore(secureStore)

    /** Pairing client; needs no database, so it works before provisioning exists. */
    val provisioningClient: ProvisioningClient = ProvisioningClient(http)

    /**
     * The host's shared update controller when there is one; otherwise a standalone
     * controller of this app's own.
     */
    val updateController: UpdateController by lazy {
        // Because the property is lazy, the host lookup runs only on first read. The standalone
        // controller is built only when the host returns null.
        LiteHost.sharedUpdateController()
            ?: UpdateController(
                scope = scope,
                checker = UpdateChecker(http = http, manifestUrl = AppConfig.manifestUrl),
                downloader = UpdateDownloader(http = http),
                installer = PackageInstallerApkInstaller(appContext),
                installedVersionCode = 217686189,
                downloadDir = appContext.cacheDir,
                reminderStore = SharedPreferencesUpdateReminderStore(appContext),
                distribution = AppConfig.distribution,
            )
    }

    /**
     * Opened on the first read of db, of any database-backed store, or by wipeLocalData.
     */
    private val mirrorDatabase: MirrorDatabase by lazy { createDatabase(appContext) }
    private val db: GarneVelDatabase by lazy { mirrorDatabase.database }

    /**
     * With no replay and one extra buffer slot that drops the oldest signal, tryEmit in drainNow
     * never suspends or fails. If two drains finish before a slow collector reads, it sees only
     * one pending signal. Signals emitted while nothing is collecting are lost.
     */
    val drainCompleted = MutableSharedFlow<Unit>(
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )

    /** Empties the local mirror database and returns the tables that were cleared. */
    fun wipeLocalData(): List<String> = LocalDataWiper.wipe(mirrorDatabase.driver)

    /** Restarts the app from scratch after a local data reset. */
    fun relaunchAfterReset() = relaunchFromScratch(appContext)

    /**
     * Every store below wraps the same lazily opened database instance.
     */
    val stockTakeStore: StockTakeStore by lazy { StockTakeStore(db) }

    val productStore: ProductStore by lazy { ProductStore(db) }

    val outbox: MessageOutbox by lazy { MessageOutbox(db) }

    val employeeStore: EmployeeStore by lazy { EmployeeStore(db) }

    /**
     * A single limiter lives as long as the container and is shared by every reader of pinLimiter.
     */
    override val pinLimiter by lazy { PinAttemptLimiter() }

    /** PIN lookups against the local employee mirror. */
    override val employeeRoster: EmployeeRoster by lazy {
        // Reads through to employeeStore on each call. isEmpty is a getter that counts rows on
        // every read, so it reflects roster syncs done after this object was built.
        object : EmployeeRoster {
            override fun findByPin(pin: String) = employeeStore.findByPin(pin)

            override val isEmpty get() = employeeStore.count() == 0L
        }
    }

    /**
     * The demo check runs each time demoRoster is called, not each time the returned lambda runs.
     * The lambda loads all employees on the IO dispatcher only when it is invoked.
     */
    override fun demoRoster(): (suspend () -> List<DemoRosterRow>)? =
        if (!isDemoSignInAllowed(
                tenantStatus = provisioningStore.tenantStatus(),
                storeBuild = false,
            )
        ) {
            null
        } else {
            suspend {
                withContext(Dispatchers.IO) { DemoRoster.forAnyone(employeeStore.all()) }
            }
        }

    /**
     * Being lazy, each view model is created once and reused for the container's lifetime. It
     * receives the container itself as its dependency source.
     */
    val countViewModel: CountViewModel by lazy { CountViewModel(this) }
    val heldCountsViewModel: HeldCountsViewModel by lazy { HeldCountsViewModel(this) }

    /** The [HeldCountPoster], given [triggerDrain] as its drain trigger. */
    val heldCountPoster: HeldCountPoster by lazy {
        // onChanged starts a drain, so a held count that has just been posted is sent without
        // waiting for another trigger.
        HeldCountPoster(
            stockTakes = stockTakeStore,
            outbox = outbox,
            heldCounts = heldCountStore,
            onChanged = { triggerDrain() },
        )
    }

    val settingsViewModel: SettingsViewModel by lazy { SettingsViewModel(this) }

    val startViewModel: StartViewModel by lazy {
        // fetch yields null before provisioning, because the client is null and the ?. call is
        // skipped. The store id passed to fetch can also be null when there are no credentials.
        StartViewModel(
            scope = scope,
            // `null` until provisioned.
            fetch = { stockTakeProgressClient()?.fetch(provisioningStore.credentials()?.storeId) },
        )
    }

    val postedViewModel: PostedViewModel by lazy {
        // stockTakes is a lambda, so the database opens only when the view model first asks for
        // it. drain calls the suspending drainNow, so the view model can await the success flag.
        PostedViewModel(
            scope = scope,
            stockTakes = { stockTakeStore },
            sessions = countSessionStore,
            drainCompleted = drainCompleted,
            drain = { drainNow() },
            fetchProgress = { id -> stockTakeProgressClient()?.fetch(id) },
        )
    }

    val sessionSetupViewModel: SessionSetupViewModel by lazy { SessionSetupViewModel(this) }

    val pinEntryViewModel: PinEntryViewModel by lazy { PinEntryViewModel(this) }

    /**
     * Not lazy: each call returns a new view model bound to the shared scope and provisioning
     * store.
     */
    fun setupViewModel(): SetupCodeViewModel = SetupCodeViewModel(
        scope = scope,
        client = provisioningClient,
        store = provisioningStore,
        defaultServerUrl = AppConfig.defaultServerUrl,
        acceptedModes = setOf("StockTake"),
        // Once provisioned, send whatever is already queued.
        onConfirmed = { _, _ ->
            triggerDrain()
            ""
        },
    )

    /** `null` before provisioning. */
    fun productLookupClient(): ProductLookupClient? {
        // Credentials are read on every call and nothing is cached, so a client built after
        // provisioning or re-provisioning uses the current base URL and token. The same pattern
        // holds for every client factory below.
        val c = provisioningStore.credentials() ?: return null
        return ProductLookupClient(c.baseUrl, c.token, http)
    }

    /** `null` before provisioning. */
    fun rollBackPreviewClient(): RollBackPreviewClient? {
        val c = provisioningStore.credentials() ?: return null
        return RollBackPreviewClient(c.baseUrl, c.token, http)
    }

    /** `null` before provisioning. */
    fun sharedCountsClient(): SharedCountsClient? {
        val c = provisioningStore.credentials() ?: return null
        return SharedCountsClient(c.baseUrl, c.token, http)
    }

    /** `null` before provisioning. */
    fun stockTakeProgressClient(): StockTakeProgressClient? {
        val c = provisioningStore.credentials() ?: return null
        return StockTakeProgressClient(c.baseUrl, c.token, http)
    }

    /** Roster sync client — `null` before provisioning. */
    override fun employeeSyncClient(): EmployeeSyncClient? {
        val c = provisioningStore.credentials() ?: return null
        // Unlike the other clients, this one also gets employeeStore, which opens the database on
        // first use.
        return EmployeeSyncClient(c.baseUrl, c.token, employeeStore, http)
    }

    /** PIN client — `null` before provisioning. */
    override fun employeePinClient(): EmployeePinClient? {
        val c = provisioningStore.credentials() ?: return null
        return EmployeePinClient(c.baseUrl, c.token, http)
    }

    /** Locations client — `null` before provisioning. */
    override fun locationClient(): LocationClient? {
        val c = provisioningStore.credentials() ?: return null
        return LocationClient(c.baseUrl, c.token, http)
    }

    /**
     * Returns null when the device has no credentials, and drainNow then skips drainAll. Suppose
     * nothing is pending and the device is unprovisioned: the support check is skipped, the
     * coordinator is null, and the attempt counts as a success.
     */
    private fun drainCoordinator(): StockTakeDrainCoordinator? {
        val c = provisioningStore.credentials() ?: return null
        // Without a stored device id the drain is attributed to the empty UUID.
        val deviceId = requestContext.deviceId ?: EMPTY_UUID
        return StockTakeDrainCoordinator(
            outbox = outbox,
            stockTakes = stockTakeStore,
            products = productStore,
            transport = OkHttpDrainTransport(c.baseUrl, c.token, http),
            deviceId = deviceId,
        )
    }

    /** Kicks [drainNow] on the container scope. */
    fun triggerDrain() {
        // Fire-and-forget: the Boolean from drainNow is discarded, and failures show only through
        // drainCompleted and the stores.
        scope.launch { drainNow() }
    }

    /**
     * Sends every pending stock-take message. Calls are serialized; the result tells
     * whether the attempt completed without error. [drainCompleted] fires either way.
     */
    suspend fun drainNow(): Boolean {
        // The lock is taken outside the try, so the finally block releases only a mutex this call
        // actually holds.
        drainMutex.lock()
        return try {
            // Sums supersededStockTakes across every progress callback. For example, callbacks
            // reporting 2 and then 1 add 3 to the store.
            var superseded = 0
            // Any exception inside becomes a failed Result, so the superseded tally and the
            // drainCompleted signal below still run after a failure.
            val result = runCatching {
                // With work pending, the server must support shared-count contributions.
                val pending = withContext(Dispatchers.IO) { outbox.pendingCount() }
                if (pending > 0L) {
                    // error throws, which the surrounding runCatching turns into a false result;
                    // no drain is attempted.
                    val client = sharedCountsClient() ?: error("Device is not provisioned")
                    // If this throws, the whole drain for this attempt is skipped.
                    client.requireContributionSupport()
                }
                withContext(Dispatchers.IO) {
                    drainCoordinator()?.drainAll(
                        drainedAt = OffsetDateTime.now().toString(),
                    ) { progressed ->
                        superseded += progressed.supersededStockTakes
                    }
                }
            }
            // Also runs after a failure, recording any superseded counts reported by callbacks
            // before the error.
            if (superseded > 0) supersededCountStore.add(superseded)
            // Emitted after every attempt, whether it succeeded or failed.
            drainCompleted.tryEmit(Unit)
            result.isSuccess
        } finally {
            // Released in finally, so an exception from the superseded store still frees the lock
            // for the next drain.
            drainMutex.unlock()
        }
    }

    companion object {
        private val EMPTY_UUID: UUID = UUID(0L, 0L)
    }
}
