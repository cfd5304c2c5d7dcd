/*
 * Builds and holds the app's dependencies by hand: local stores over one lazily created database,
 * server clients, printing, kitchen dispatch and the ViewModels the screens use. Most
 * server-facing methods read the provisioned credentials at call time and give up with `null`,
 * `false` or an early return when there are none, so nothing here caches a token or base URL.
 * Shared state lives in the container: the coroutine scope, the HTTP client, the tenant flows, the
 * print zone, the current till and the latest kitchen-print failure. Construction launches a
 * money-settings refresh, installs the process-wide ESC/POS Thai providers and starts a kitchen
 * refresh.
 */
package com.garnevel.fullservice.lite.di

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import com.garnevel.core.appupdate.PackageInstallerApkInstaller
import com.garnevel.core.appupdate.SharedPreferencesUpdateReminderStore
import com.garnevel.core.appupdate.UpdateChecker
import com.garnevel.core.appupdate.UpdateController
import com.garnevel.core.appupdate.UpdateDownloader
import com.garnevel.core.appupdate.relaunchFromScratch
import com.garnevel.core.data.AddOnStore
import com.garnevel.core.data.CashMovementStore
import com.garnevel.core.data.ChargedSaleWriter
import com.garnevel.core.data.CustomerStore
import com.garnevel.core.data.DiningTableStore
import com.garnevel.core.data.EmployeeStore
import com.garnevel.core.data.LocalDataWiper
import com.garnevel.core.data.MessageOutbox
import com.garnevel.core.data.MirrorDatabase
import com.garnevel.core.data.PaymentTypeStore
import com.garnevel.core.data.PosDeviceStore
import com.garnevel.core.data.PricingStore
import com.garnevel.core.data.ProductStore
import com.garnevel.core.data.RefundWriter
import com.garnevel.core.data.RemoteActiveTill
import com.garnevel.core.data.ReturnedReceiptStore
import com.garnevel.core.data.SalesStore
import com.garnevel.core.data.SettingStore
import com.garnevel.core.data.SetupDatabaseImporter
import com.garnevel.core.data.SqlitePricingDataSource
import com.garnevel.core.data.StoreInfoStore
import com.garnevel.core.data.TableSessionStore
import com.garnevel.core.data.TableSessionWriter
import com.garnevel.core.data.TillNumberReconciliation
import com.garnevel.core.data.TillStore
import com.garnevel.core.data.TillWriter
import com.garnevel.core.data.VarianceStore
import com.garnevel.core.data.db.GarneVelDatabase
import com.garnevel.core.fnbui.BondedPrinterOption
import com.garnevel.core.fnbui.HttpKhaiCounterClient
import com.garnevel.core.fnbui.KitchenDestination
import com.garnevel.core.fnbui.KitchenDispatcher
import com.garnevel.core.fnbui.KitchenPrintFailure
import com.garnevel.core.fnbui.KitchenRouting
import com.garnevel.core.fnbui.KitchenRoutingStore
import com.garnevel.core.fnbui.takeawayTable
import com.garnevel.core.fnbui.liteorders.HttpLiteFnbOrdersApi
import com.garnevel.core.fnbui.liteorders.LiteAppOrder
import com.garnevel.core.fnbui.liteorders.LiteFnbCounter
import com.garnevel.core.fnbui.liteorders.LiteFnbOrdersHub
import com.garnevel.core.fnbui.liteorders.LiteOrderReceipt
import com.garnevel.core.fnbui.liteorders.LiteOrdersConnection
import com.garnevel.core.hardware.AndroidThaiLinePainter
import com.garnevel.core.hardware.BluetoothPrinterConnection
import com.garnevel.core.hardware.BondedBluetoothPrinter
import com.garnevel.core.hardware.PrintOutcome
import com.garnevel.core.hardware.PrinterSpooler
import com.garnevel.core.hardware.ScannerService
import com.garnevel.core.hardware.SunmiPrinterConnection
import com.garnevel.core.hardware.SunmiScannerService
import com.garnevel.core.i18n.LanguageController
import com.garnevel.core.litehost.LiteHost
import com.garnevel.core.litehost.LiteSetupText
import com.garnevel.core.litehost.LiteTillSequence
import com.garnevel.core.litemenu.DishEditorViewModel
import com.garnevel.core.litemenu.DishRepository
import com.garnevel.core.litemenu.LiteMenuHost
import com.garnevel.core.litemenu.MenuViewModel
import com.garnevel.core.model.DeliveryOptions
import com.garnevel.core.model.DemoRosterRow
import com.garnevel.core.model.DeviceResetBlockers
import com.garnevel.core.model.DiningTable
import com.garnevel.core.model.EMPTY_UUID
import com.garnevel.core.model.Kitchen
import com.garnevel.core.model.KitchenOrder
import com.garnevel.core.model.LineItem
import com.garnevel.core.model.OrganizationMoneySettings
import com.garnevel.core.model.PaymentType
import com.garnevel.core.model.PosDevice
import com.garnevel.core.model.PrinterConnectionType
import com.garnevel.core.model.PrinterTargetRef
import com.garnevel.core.model.Product
import com.garnevel.core.model.Receipt
import com.garnevel.core.model.ReceiptDesign
import com.garnevel.core.model.ReturnedReceipt
import com.garnevel.core.model.SalesTill
import com.garnevel.core.model.SalesTillStatus
import com.garnevel.core.model.TenantPrintZone
import com.garnevel.core.model.TenantZone
import com.garnevel.core.model.ThaiTextMode
import com.garnevel.core.model.Ticket
import com.garnevel.core.model.TillClosureSummary
import com.garnevel.core.model.Uuid7
import com.garnevel.core.model.isPlaceholder
import com.garnevel.core.posui.counter.LineEditMetadataStore
import com.garnevel.core.posui.counter.UnknownScanGate
import com.garnevel.core.posui.counter.notice
import com.garnevel.core.posui.net.ConnectivityMonitor
import com.garnevel.core.posui.printing.HANDHELD_RECEIPT_PAPER_SIZE
import com.garnevel.core.posui.printing.PrinterSelection
import com.garnevel.core.posui.printing.PrinterSettingsStore
import com.garnevel.core.posui.printing.PrinterTarget
import com.garnevel.core.posui.printing.liteThaiTextMode
import com.garnevel.core.posui.printing.resolvePrintStore
import com.garnevel.core.posui.printing.resolvePrinterTarget
import com.garnevel.core.posui.printing.resolveReceiptDesign
import com.garnevel.core.posui.receipts.AppOrderReceiptSource
import com.garnevel.core.posui.receipts.AppOrderReceiptsConnection
import com.garnevel.core.posui.receipts.AppOrderSession
import com.garnevel.core.posui.receipts.HttpAppOrderReceipts
import com.garnevel.core.posui.settings.ForegroundCatalogRefresh
import com.garnevel.core.posui.zoom.ZoomController
import com.garnevel.core.provisioning.DeviceCredentials
import com.garnevel.core.provisioning.ProvisionResult
import com.garnevel.core.provisioning.ProvisioningClient
import com.garnevel.core.provisioning.ProvisioningStore
import com.garnevel.core.provisioning.RequestContext
import com.garnevel.core.provisioning.isDemoSignInAllowed
import com.garnevel.core.setupui.SetupCodeViewModel
import com.garnevel.core.sync.ActiveTillClient
import com.garnevel.core.sync.EmployeeSyncClient
import com.garnevel.core.sync.OkHttpDrainTransport
import com.garnevel.core.sync.ReceiptDesignPullClient
import com.garnevel.core.sync.SaleDrainCoordinator
import com.garnevel.core.sync.TableSessionDrainCoordinator
import com.garnevel.core.sync.TableSessionPullClient
import com.garnevel.core.sync.TillSequenceClient
import com.garnevel.core.wire.encodeTerminalSyncBatch
import com.garnevel.feature.checkout.SaleBuilder
import com.garnevel.feature.checkout.TableOrders
import com.garnevel.feature.checkout.TillNumberGenerator
import com.garnevel.feature.pricing.ProductPriceResolver
import com.garnevel.feature.printing.EscPos
import com.garnevel.feature.printing.EscPosPrinterTestSlip
import com.garnevel.feature.printing.EscPosRaster
import com.garnevel.feature.printing.EscPosReceiptRenderer
import com.garnevel.feature.printing.EscPosThaiCodePageProbe
import com.garnevel.fullservice.lite.AppConfig
import com.garnevel.fullservice.lite.data.AndroidSecureStore
import com.garnevel.fullservice.lite.data.createDatabase
import com.garnevel.fullservice.lite.domain.TakeawayLifecycle
import com.garnevel.fullservice.lite.net.DiningTableClient
import com.garnevel.fullservice.lite.net.KitchenConfigClient
import com.garnevel.fullservice.lite.net.ProductWriteClient
import com.garnevel.fullservice.lite.ui.cashier.CashierPinViewModel
import com.garnevel.fullservice.lite.ui.checkout.CheckoutViewModel
import com.garnevel.fullservice.lite.ui.itemmodify.ItemModifyViewModel
import com.garnevel.fullservice.lite.ui.options.ProductOptionsViewModel
import com.garnevel.fullservice.lite.ui.pos.PosViewModel
import com.garnevel.fullservice.lite.ui.receipts.ReceiptListViewModel
import com.garnevel.fullservice.lite.ui.refund.RefundViewModel
import com.garnevel.fullservice.lite.ui.settings.SettingsViewModel
import com.garnevel.fullservice.lite.ui.tables.TablesViewModel
import com.garnevel.fullservice.lite.ui.till.LockTillViewModel
import com.garnevel.fullservice.lite.ui.till.OpenTillViewModel
import com.garnevel.fullservice.lite.ui.till.TillClosureViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import java.math.BigDecimal
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.util.UUID

/**
 * Lite's manual dependency container. It wires the app's shared state
 * (provisioning, sync, mirror database) into the ViewModels the screens use,
 * so the UI layer stays free of construction logic.
 */
class AppContainer(
    context: Context,
) {
    /**
     * Keeps the application context rather than the one passed in, so this long-lived container
     * never holds a shorter-lived context such as an Activity.
     */
    internal val appContext: Context = context.applicationContext

    /** Per-device cart-line edit metadata. */
    val lineEditMetadata: LineEditMetadataStore = LineEditMetadataStore(appContext)

    /** Localized setup-flow texts. */
    internal val setupText: LiteSetupText by lazy { LiteSetupText(appContext, true) }

    /** Process-wide coroutine scope, owned by the container. */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /** Shared `OkHttpClient` for every Lite feature that talks to the server. */
    internal val http: OkHttpClient = OkHttpClient()

    /**
     * One secure store backs both `provisioningStore` and `requestContext` below.
     */
    private val secureStore: AndroidSecureStore = AndroidSecureStore(appContext)

    /**
     * Source of the device credentials; server-facing methods call `credentials()` on each use and
     * treat `null` as "not provisioned".
     */
    val provisioningStore: ProvisioningStore = ProvisioningStore(secureStore)

    /**
     * Read synchronously for country, money settings, device id and store id; the tenant flows
     * below are seeded from it at construction.
     */
    val requestContext: RequestContext = RequestContext(secureStore)

    /**
     * Uses the shared `http` client, so provisioning calls share its connection pool.
     */
    val provisioningClient: ProvisioningClient = ProvisioningClient(http)

    /** Device display-zoom controller, built on first read. */
    val zoomController: ZoomController by lazy {
        // Preferences name is fixed; built only when the zoom controller is first read.
        ZoomController(appContext, "garnevel.lite.display")
    }

    /** Display-language controller, seeded with the provisioned language on first read. */
    val languageController: LanguageController by lazy {
        // The provisioned language is applied once, when the controller is first built; later
        // reads reuse the same controller without reapplying it.
        run {
            val controller = LanguageController(appContext, "garnevel.lite.prefs")
            controller.applyProvisionedLanguage(provisioningStore.language())
            controller
        }
    }

    /** The tenant's country, read by the print zone. */
    private val _country = MutableStateFlow(requestContext.country)
    /**
     * Read-only view; only this container writes the backing flow, from the boot refresh and from
     * `refreshTenantContext`.
     */
    val country: StateFlow<String?> = _country.asStateFlow()

    /** The tenant's money settings. */
    private val _moneySettings = MutableStateFlow(requestContext.moneySettings)
    /**
     * Seeded from `requestContext` at construction, so the UI sees the last known settings before
     * any refresh finishes.
     */
    val moneySettings: StateFlow<OrganizationMoneySettings> =
        _moneySettings.asStateFlow()

    /**
     * Boot-time money-settings refresh. If no settings are available yet,
     * this is a no-op.
     */
    @Suppress("unused")
    private val moneySettingsBootstrap: Job = scope.launch(Dispatchers.IO) {
        // Runs on IO as soon as the container is built; a `null` result leaves both flows at their
        // seeded values. Country is re-read from `requestContext`, while money settings come from
        // the returned result.
        val result = provisioningStore.refreshMoneySettingsIfAvailable(provisioningClient) ?: return@launch
        _country.value = requestContext.country
        _moneySettings.value = result.moneySettings
    }

    /** Fetches the money settings off the main thread and, when they arrived, refreshes the tenant context. */
    suspend fun refreshShopCountryNow() {
        // Only the network refresh moves to IO; a `null` result returns before any flow or the
        // print zone is touched.
        withContext(Dispatchers.IO) {
            provisioningStore.refreshMoneySettingsIfAvailable(provisioningClient)
        } ?: return
        // Runs on the caller's dispatcher and re-reads both values from `requestContext` rather
        // than from the refresh result.
        refreshTenantContext()
    }

    /**
     * Pushes the current [RequestContext] tenant-level fields into the
     * reactive flows the UI watches (country, money settings) and re-keys
     * the print zone.
     */
    fun refreshTenantContext() {
        // Flows are updated before the print zone is re-keyed, because the zone's key lambda reads
        // `country.value`; the reverse order would key the zone on the old country.
        _country.value = requestContext.country
        _moneySettings.value = requestContext.moneySettings
        // Re-keys the print zone so receipts and kitchen chits pick up a changed tenant time zone.
        printZone.refresh()
    }

    /**
     * The app's update controller: the host's shared one when available,
     * otherwise a self-owned controller built from [AppConfig].
     */
    val updateController: UpdateController by lazy {
        // The host's shared controller wins when present; otherwise a controller is built on the
        // container's scope and `http` client, downloading into the app cache directory.
        LiteHost.sharedUpdateController() ?: run {
            val checker = UpdateChecker(http, AppConfig.manifestUrl)
            val downloader = UpdateDownloader(http)
            val installer = PackageInstallerApkInstaller(appContext)
            UpdateController(
                scope = scope,
                checker = checker,
                downloader = downloader,
                installer = installer,
                installedVersionCode = LiteHost.versionCode,
                downloadDir = appContext.cacheDir,
                reminderStore = SharedPreferencesUpdateReminderStore(appContext),
                distribution = AppConfig.distribution,
            )
        }
    }

    /**
     * Created on first read of any store, so a screen that never touches local data never opens
     * the database.
     */
    private val mirrorDatabase: MirrorDatabase by lazy { createDatabase(appContext) }
    /**
     * Every store below wraps this same database instance.
     */
    private val db: GarneVelDatabase by lazy { mirrorDatabase.database }

    /** Reset blockers: unsynced local data, plus a non-empty cart. */
    fun resetBlockers(): DeviceResetBlockers =
        LocalDataWiper.resetBlockers(mirrorDatabase.driver, posViewModel.state.value.cart.isNotEmpty())

    /**
     * The cart check is passed as a lambda, so the wiper reads the cart at wipe time; reading
     * `posViewModel` builds it if it doesn't exist yet.
     */
    fun wipeLocalData(): List<String> =
        LocalDataWiper.wipe(mirrorDatabase.driver) { posViewModel.state.value.cart.isNotEmpty() }

    /**
     * Delegates to the update module's relaunch helper with the application context.
     */
    fun relaunchAfterReset() {
        relaunchFromScratch(appContext)
    }

    /**
     * Each store is built lazily on first read and then shared for the container's lifetime.
     */
    val productStore: ProductStore by lazy { ProductStore(db) }
    /**
     * Shared by the sale, till, refund and table-session writers, which queue messages here for
     * the drain coordinators to send.
     */
    val outbox: MessageOutbox by lazy { MessageOutbox(db) }
    val salesStore: SalesStore by lazy { SalesStore(db) }
    val pricingStore: PricingStore by lazy { PricingStore(db) }
    val customerStore: CustomerStore by lazy { CustomerStore(db) }
    val employeeStore: EmployeeStore by lazy { EmployeeStore(db) }

    /** Supervisor roster for demo sign-in; `null` when demo sign-in isn't allowed. */
    fun demoSupervisorRoster(): (suspend () -> List<DemoRosterRow>)? {
        // The gate is checked when the roster function is requested, not each time the returned
        // function runs; a `null` return tells the caller demo sign-in is off.
        if (!isDemoSignInAllowed(provisioningStore.tenantStatus(), false)) return null
        // Each invocation of the returned function switches to IO before running the roster
        // lookup.
        return { withContext(Dispatchers.IO, DemoSupervisorRosterLambda(this@AppContainer)) }
    }

    /** Cashier roster for demo sign-in; `null` when demo sign-in isn't allowed. */
    fun demoRoster(): (suspend () -> List<DemoRosterRow>)? {
        if (!isDemoSignInAllowed(provisioningStore.tenantStatus(), false)) return null
        // Same gate as the supervisor roster, but the lookup is for the cashier roster.
        return { withContext(Dispatchers.IO, DemoRosterLambda(this@AppContainer)) }
    }

    /**
     * Built fresh from the current credentials on each call; `null` when the device isn't
     * provisioned.
     */
    fun employeeSyncClient(): EmployeeSyncClient? {
        val creds = provisioningStore.credentials() ?: return null
        return EmployeeSyncClient(creds.baseUrl, creds.token, employeeStore, http)
    }

    /**
     * Till records; `TillWriter` and the sale drain coordinator share this instance.
     */
    val tillStore: TillStore by lazy { TillStore(db) }
    val cashMovementStore: CashMovementStore by lazy { CashMovementStore(db) }
    val returnedReceiptStore: ReturnedReceiptStore by lazy { ReturnedReceiptStore(db) }
    val varianceStore: VarianceStore by lazy { VarianceStore(db) }
    val addOnStore: AddOnStore by lazy { AddOnStore(db) }
    val paymentTypeStore: PaymentTypeStore by lazy { PaymentTypeStore(db) }
    val diningTableStore: DiningTableStore by lazy { DiningTableStore(db) }
    val tableSessionStore: TableSessionStore by lazy { TableSessionStore(db) }
    /**
     * Combines the session store with the outbox, so local session changes are also queued for the
     * table-session drain.
     */
    val tableSessionWriter: TableSessionWriter by lazy { TableSessionWriter(tableSessionStore, outbox) }
    /**
     * Its `online` flow gates the till-sequence calls, the unknown-scan lookup and the foreground
     * catalog refresh.
     */
    val connectivityMonitor: ConnectivityMonitor by lazy { ConnectivityMonitor(appContext) }

    val unknownScanGate: UnknownScanGate by lazy {
        // Online state is read each time a scan is checked; the lookup is written fully qualified
        // because the simple name `UnknownScanGate` already refers to the imported core class.
        UnknownScanGate(
            scope = scope,
            isOnline = { connectivityMonitor.online.value },
            lookup = { barcode -> com.garnevel.fullservice.lite.di.UnknownScanGate(this@AppContainer)(barcode) },
            describe = { scan -> scan.notice(appContext) },
        )
    }

    /**
     * Writes charged sales locally and queues them in the shared outbox.
     */
    val chargedSaleWriter: ChargedSaleWriter by lazy { ChargedSaleWriter(salesStore, outbox) }

    val takeawayLifecycle: TakeawayLifecycle by lazy {
        // Shares the same session and sale writers as the rest of the container, so take-away
        // sales reach the same outbox.
        TakeawayLifecycle(salesStore, tableSessionStore, tableSessionWriter, chargedSaleWriter)
    }

    /**
     * Reads both pricing rules and customer data, so customer-specific prices resolve from the
     * local database.
     */
    val pricingDataSource: SqlitePricingDataSource by lazy { SqlitePricingDataSource(pricingStore, customerStore) }
    /**
     * The clock is a lambda, so each price resolution uses the current time rather than the
     * container's construction time.
     */
    val priceResolver: ProductPriceResolver by lazy { ProductPriceResolver(pricingDataSource, { OffsetDateTime.now() }) }
    /**
     * Ids and timestamps come from lambdas, so each built sale gets a fresh time-ordered id and
     * the time of building.
     */
    val saleBuilder: SaleBuilder by lazy { SaleBuilder({ Uuid7.next() }, { OffsetDateTime.now() }) }
    /**
     * New till records get time-ordered ids from `Uuid7`.
     */
    val tillWriter: TillWriter by lazy { TillWriter(tillStore, outbox, { Uuid7.next() }) }
    val refundWriter: RefundWriter by lazy { RefundWriter(returnedReceiptStore, outbox, { Uuid7.next() }) }
    /**
     * Read by the two device-permission checks below, which look up this device's record by id.
     */
    val posDeviceStore: PosDeviceStore by lazy { PosDeviceStore(db) }

    /** True only when this device's record explicitly allows it; any read failure counts as false. */
    fun allowsPastDayReceiptLookup(): Boolean =
        runCatching {
            // A missing device id, a missing record or a `null` flag all yield `null`, and an
            // exception yields `null` via `getOrNull`; `== true` then turns each of those into
            // `false`.
            requestContext.deviceId?.let { posDeviceStore.byId(it) }?.allowPastDayReceiptLookup
        }.getOrNull() == true

    /** True only when this device's record explicitly allows it; any read failure counts as false. */
    fun allowsCheckoutWithoutReceipt(): Boolean =
        runCatching {
            // Same lookup as the past-day check; for example an unprovisioned device with no
            // device id gets `false` without touching the database.
            requestContext.deviceId?.let { posDeviceStore.byId(it) }?.allowCheckoutWithoutReceipt
        }.getOrNull() == true

    /**
     * Store details that `printStore` resolves through `storeInfoStore::byId` for receipt headers.
     */
    val storeInfoStore: StoreInfoStore by lazy { StoreInfoStore(db) }
    val settingStore: SettingStore by lazy {
        // Built lazily on the shared database like the other stores.
        SettingStore(db)
    }

    /** The setup-code database importer, shared by every seeding entry point. */
    internal val setupDatabaseImporter: SetupDatabaseImporter by lazy {
        // Receives the same store instances the rest of the container uses, so seeded data is
        // visible to them without reloading.
        SetupDatabaseImporter(
            db = db,
            productStore = productStore,
            customerStore = customerStore,
            employeeStore = employeeStore,
            varianceStore = varianceStore,
            addOnStore = addOnStore,
            pricingStore = pricingStore,
            paymentTypeStore = paymentTypeStore,
            posDeviceStore = posDeviceStore,
            settingStore = settingStore,
            storeInfoStore = storeInfoStore,
        )
    }

    /** Print time zone, keyed on the print store and the tenant country; re-keyed by [refreshTenantContext]. */
    private val printZone: TenantPrintZone =
        TenantPrintZone { TenantZone.of(printStore(), country.value) ?: ZoneId.systemDefault() }

    /**
     * When `TenantZone.of` finds no zone for the store and country, the device's system default
     * zone is used.
     */
    fun tenantZone(): ZoneId = printZone.current()

    /**
     * Receipt times are rendered in the print zone, so re-keying it in `refreshTenantContext`
     * changes later receipts.
     */
    val receiptRenderer: EscPosReceiptRenderer by lazy {
        EscPosReceiptRenderer(
            zone = ReceiptZoneProvider(printZone),
        )
    }

    /**
     * Built eagerly, since the `init` block below and the Thai text-mode check read it.
     */
    internal val printerSettings: PrinterSettingsStore = PrinterSettingsStore(appContext, prefsName = "lite_printer")

    /** Raster Thai painter; its line width tracks [configuredReceiptDesign]. */
    private val thaiLinePainter: AndroidThaiLinePainter by lazy {
        // Width is computed on each use: design size to columns to raster dots, so changing the
        // receipt design changes the painted line width without rebuilding the painter.
        AndroidThaiLinePainter({ EscPosRaster.dotsFor(EscPos.columnsFor(configuredReceiptDesign().size)) })
    }

    /**
     * Sets process-wide providers on `EscPos`; each container built overwrites them, and both
     * lambdas re-read the saved settings at print time.
     */
    init {
        // Thai code page comes from the saved printer settings.
        EscPos.thaiCodePageProvider = { printerSettings.load().thaiCodePage }

        // Thai is rasterized only when the text mode is Picture.
        EscPos.rasterPainterProvider = {
            if (thaiTextMode() == ThaiTextMode.Picture) {
                // Touching the lazy painter here builds it only on the first Picture-mode print.
                thaiLinePainter
            } else {
                // `null` means Thai is sent as text in the configured code page instead of as a
                // raster image.
                null
            }
        }
    }

    /**
     * Re-read on each call; the result also depends on whether the device is a Sunmi, so the same
     * saved settings can give different modes on different hardware.
     */
    fun thaiTextMode(): ThaiTextMode =
        liteThaiTextMode(printerSettings.load(), SunmiPrinterConnection.isSunmiDevice())

    /** Sunmi scanner service, built on first read. */
    val scannerService: ScannerService by lazy {
        // Built on first read; the scanner service is the Sunmi one whatever the device.
        SunmiScannerService(appContext)
    }

    /** Process-wide hardware barcode-scan sink. */
    @Volatile
    var hardwareScanSink: ((String) -> Unit)? = null

    /** Completes setup: seeds from the setup database and returns the text to show. */
    suspend fun finishSetup(progress: (String) -> Unit): String {
        // The tenant flows and print zone are refreshed first so anything seeded or printed next
        // uses the newly provisioned tenant.
        refreshTenantContext()
        // A seed failure is caught here; a `null` result, meaning no credentials or device id, is
        // reported as 0 rows. The kitchen refresh that follows is best effort, and its failure
        // doesn't change the returned text.
        val result = runCatching { seedFromSetupDatabase { msg -> progress(msg) } ?: 0 }
        // The kitchens and their printers come with the new store too; the refresh at launch ran
        // before there were credentials to fetch them with.
        runCatching { kitchenDispatcher.refresh() }
        // Success shows the done text with the seeded count, e.g. 0 when the seed returned `null`;
        // any exception shows the later text instead.
        return if (result.isSuccess) setupText.done(result.getOrThrow()) else setupText.later()
    }

    /**
     * A new repository is built on each call over the shared menu host.
     */
    suspend fun setProductPrice(
        product: Product,
        selling: BigDecimal,
    ): Result<Product> = DishRepository(liteMenuHost).setPrice(product, selling)

    /**
     * A new ViewModel each call; it accepts only the `FullService` set, and after confirmation it
     * runs `finishSetup` with the ViewModel's progress callback.
     */
    fun setupViewModel(): SetupCodeViewModel =
        SetupCodeViewModel(
            scope,
            provisioningClient,
            provisioningStore,
            AppConfig.defaultServerUrl,
            setOf("FullService"),
            onConfirmed = { _: ProvisionResult, progress: (String) -> Unit -> finishSetup(progress) },
        )

    /** Bound cashier-PIN sign-in ViewModel. */
    val cashierPinViewModel: CashierPinViewModel by lazy { CashierPinViewModel(this) }

    /** Bound settings ViewModel. */
    val settingsViewModel: SettingsViewModel by lazy { SettingsViewModel(this) }

    /**
     * Tracks the payment session that `liteOrders` binds to the current till.
     */
    val appOrderSession: AppOrderSession by lazy { AppOrderSession(appContext) }

    /** App-order receipts; the connection is resolved per call from the current credentials. */
    val appOrderReceipts: AppOrderReceiptSource by lazy {
        // The connection is rebuilt on each request from the current credentials, so provisioning
        // after start-up takes effect without rebuilding this source.
        HttpAppOrderReceipts(http) {
            val creds = provisioningStore.credentials()
            val storeId = creds?.storeId
            // Both credentials and a store id are needed; without either, the lambda yields `null`
            // and the source has no server to ask.
            if (creds == null || storeId == null) {
                null
            } else {
                AppOrderReceiptsConnection(creds.baseUrl, creds.token, storeId)
            }
        }
    }

    /**
     * Lite's F&B-orders hub for the `FullService` counter. Without
     * credentials or a store id the `connection` lambda returns `null`.
     */
    val liteOrders: LiteFnbOrdersHub by lazy {
        // Every lambda here is read at call time. While `currentTill` is the placeholder, `staff`
        // and `cashTillId` give `null`, and `bindPaymentSession` uses whatever till id is current.
        LiteFnbOrdersHub(
            context = appContext,
            scope = scope,
            counter = LiteFnbCounter.FullService,
            connection = {
                val creds = provisioningStore.credentials()
                val storeId = creds?.storeId
                if (creds == null || storeId == null) {
                    // Without credentials or a store id the hub gets no connection for this
                    // attempt.
                    null
                } else {
                    // Each resolution builds its own API and counter client on the shared `http`
                    // client, all using the same base URL and token.
                    LiteOrdersConnection(
                        storeId = storeId,
                        baseUrl = creds.baseUrl,
                        api =
                            HttpLiteFnbOrdersApi(
                                baseUrl = creds.baseUrl,
                                token = creds.token,
                                http = http,
                                khai =
                                    HttpKhaiCounterClient(
                                        baseUrl = creds.baseUrl,
                                        token = creds.token,
                                        http = http,
                                    ),
                            ),
                        token = creds.token,
                    )
                }
            },
            staff = { currentTill.takeUnless { it.isPlaceholder() }?.cashier },
            chitPrinter = LiteOrderChitPrinterImpl(this),
            cashRecorder = LiteOrderCashRecorder(this),
            cashTillId = { currentTill.takeUnless { it.isPlaceholder() }?.salesTillId },
            bindPaymentSession = { id -> appOrderSession.bind(id, currentTill.salesTillId) },
            language = { languageController.language.value.tag },
            receiptPrinter = LiteOrderReceiptPrinterImpl(this),
        )
    }

    /** Bound POS (sale) ViewModel. */
    val posViewModel: PosViewModel by lazy { PosViewModel(this) }

    /** Bound tables-dashboard ViewModel. */
    val tablesViewModel: TablesViewModel by lazy { TablesViewModel(this) }

    /** The current till; starts as an open placeholder till. */
    /**
     * Until a till is assigned, this holds the placeholder built here; callers tell it apart with
     * isPlaceholder.
     */
    var currentTill: SalesTill =
        SalesTill(
            Uuid7.next(),
            EMPTY_UUID,
            no = "1",
            cashier = "Cashier",
            status = SalesTillStatus.Open,
            date = LocalDate.now(),
        )
        set(value) {
            // The till is stored before setTillOpen runs, so the hub's cashier and salesTillId
            // lambdas already see the new till. The first assignment builds liteOrders.
            field = value
            // App orders are open only on a real, open, unclosed till.
            liteOrders.setTillOpen(
                !value.isPlaceholder() &&
                    value.status == SalesTillStatus.Open &&
                    value.closed == null,
            )
        }

    /**
     * Each call builds a fresh ViewModel, unlike the lazily bound ones that live as long as the
     * container.
     */
    fun newCheckoutViewModel(): CheckoutViewModel = CheckoutViewModel(this)

    /**
     * Fresh per call, so each till-closure screen starts from a new state.
     */
    fun newTillClosureViewModel(): TillClosureViewModel = TillClosureViewModel(this)

    /**
     * Fresh per call, like the other `new…` factories.
     */
    fun newLockTillViewModel(): LockTillViewModel = LockTillViewModel(this)

    /**
     * Fresh per call; till opening uses `openWithSharedTillSequence` and `nextTillSequence` from
     * here.
     */
    fun newOpenTillViewModel(): OpenTillViewModel = OpenTillViewModel(this)

    /**
     * Fresh per call, so each receipt list starts from a new state.
     */
    fun newReceiptListViewModel(): ReceiptListViewModel = ReceiptListViewModel(this)

    /**
     * The receipt id is fixed at construction; refunding another receipt needs a new ViewModel.
     */
    fun newRefundViewModel(receiptId: UUID): RefundViewModel = RefundViewModel(this, receiptId)

    /**
     * Bound to one cart line by id for its lifetime.
     */
    fun newItemModifyViewModel(lineId: UUID): ItemModifyViewModel = ItemModifyViewModel(this, lineId)

    /**
     * `editLineId` defaults to `null`, which opens the options for adding rather than editing an
     * existing line.
     */
    fun newProductOptionsViewModel(
        productId: UUID,
        editLineId: UUID? = null,
    ): ProductOptionsViewModel = ProductOptionsViewModel(this, productId, editLineId)

    /** Bound Lite-menu host. */
    val liteMenuHost: LiteMenuHost by lazy { LiteMenuHostImpl(this, this) }

    /**
     * Each menu ViewModel shares the one lazily built menu host.
     */
    fun newMenuViewModel(): MenuViewModel = MenuViewModel(liteMenuHost)

    /**
     * The `scan` flag is passed on as `scanMode`; `productId` may be `null`, as when creating a
     * new dish from a barcode.
     */
    fun newDishEditorViewModel(
        productId: UUID?,
        prefillBarcode: String?,
        addToCart: Boolean,
        scan: Boolean = false,
    ): DishEditorViewModel =
        DishEditorViewModel(
            host = liteMenuHost,
            productId = productId,
            prefillBarcode = prefillBarcode,
            addToCart = addToCart,
            scanMode = scan,
        )

    /**
     * Delegates numbering to `LiteTillSequence` with the application context; `create` gets a
     * sequence number and `number` reads the till number back from the built value.
     */
    fun <T> openWithSharedTillSequence(
        deviceId: UUID,
        date: LocalDate,
        knownSequence: Int?,
        create: (Int) -> T,
        number: (T) -> String,
    ): T = LiteTillSequence.open(appContext, deviceId, date, knownSequence, create, number)

    /** Applies the server's number for [till] locally; skipped when offline or unprovisioned. */
    suspend fun reconcileTillNumber(till: SalesTill) {
        // Skipped while offline, so the local number stays as it is until a later call.
        if (!connectivityMonitor.online.value) return
        // Unprovisioned devices have nothing to reconcile against and return here.
        val creds = provisioningStore.credentials() ?: return
        // A `null` number from the server leaves the local till untouched.
        val number = TillSequenceClient(creds.baseUrl, creds.token, http).numberForTill(till.salesTillId) ?: return
        // Only the local database write is moved to IO.
        withContext(Dispatchers.IO) {
            TillNumberReconciliation.apply(db, mirrorDatabase.driver, till.salesTillId, number)
        }
    }

    suspend fun nextTillSequence(
        date: LocalDate,
        deviceId: UUID,
    ): Int? {
        // `null` here, offline or unprovisioned, leaves the caller to number the till without the
        // server.
        if (!connectivityMonitor.online.value) return null
        val creds = provisioningStore.credentials() ?: return null
        // The date is passed through `TillNumberGenerator.versionDay` before being sent with the
        // device id.
        return TillSequenceClient(creds.baseUrl, creds.token, http)
            .nextSequence(TillNumberGenerator.versionDay(date), deviceId)
    }

    suspend fun lookupActiveTill(cashierId: UUID): RemoteActiveTill {
        // Without credentials the answer is `Unreachable` rather than an exception, the same kind
        // of result the caller handles for a failed lookup.
        val creds = provisioningStore.credentials() ?: return RemoteActiveTill.Unreachable
        return ActiveTillClient(creds.baseUrl, creds.token, http).lookup(cashierId)
    }

    /**
     * Built per call from the current credentials; `null` when not provisioned.
     */
    internal fun productWriteClient(): ProductWriteClient? {
        val creds = provisioningStore.credentials() ?: return null
        return ProductWriteClient(creds.baseUrl, creds.token, http)
    }

    /** Re-seeds the catalogue; reloads the POS screen when a seed ran. */
    suspend fun syncCatalogNow(onProgress: (String) -> Unit): Int? {
        // `null` means no seed ran, because credentials or a device id were missing.
        val count = seedFromSetupDatabase(onProgress)
        // Any completed seed reloads the POS screen, including one that returned 0 rows, since 0
        // is not `null`.
        if (count != null) {
            posViewModel.reload()
        }
        return count
    }

    /** Foreground catalog refresh: runs only while provisioned, online, and with an empty cart. */
    val foregroundCatalogRefresh: ForegroundCatalogRefresh by lazy {
        // Both lambdas are read at each refresh attempt; `isIdle` reads `posViewModel`, which
        // builds it if needed.
        ForegroundCatalogRefresh(
            scope = scope,
            isOnline = { provisioningStore.isProvisioned() && connectivityMonitor.online.value },
            isIdle = { posViewModel.state.value.cart.isEmpty() },
            refresh = ForegroundCatalogRefreshLambda(this),
        )
    }

    /**
     * The local tenders. When none exist on a provisioned device, seeds once
     * from the setup database and reads again; read failures give an empty list.
     */
    suspend fun availablePaymentTypes(): List<PaymentType> =
        withContext(Dispatchers.IO) {
            // A failed read counts as no tenders instead of throwing.
            val tenders = runCatching { paymentTypeStore.tenders() }.getOrDefault(emptyList())
            // Found tenders, or an unprovisioned device that can't seed, return at once.
            if (tenders.isNotEmpty() || !provisioningStore.isProvisioned()) {
                return@withContext tenders
            }
            // Seed failures are ignored; the second read decides the result.
            runCatching { seedFromSetupDatabase { } }
            // For example, a provisioned device with 0 tenders seeds once and returns whatever the
            // reread finds, still an empty list if seeding added none.
            runCatching { paymentTypeStore.tenders() }.getOrDefault(emptyList())
        }

    /** The server's back-office products page; `null` when no server URL is recorded. */
    fun backOfficeProductsUrl(): String? {
        // Trailing slashes are trimmed, so a base URL recorded as ending in `/` doesn't produce a
        // doubled slash before the path.
        val base = (provisioningStore.credentials()?.baseUrl ?: return null).trimEnd('/')
        return "$base/inventories/products"
    }

    /** Reprints a receipt; a pick-up ticket of a table session prints as a ticket receipt. */
    suspend fun reprintReceipt(receipt: Receipt): Boolean {
        // The ticket is looked up from local sales; a `null` ticket falls through to a normal
        // receipt reprint.
        val ticket = salesStore.ticket(receipt.ticketId)
        // Only a pick-up ticket that belongs to a table session takes the ticket-receipt path;
        // other deliveries reprint the stored receipt.
        if (ticket?.tableSessionId != null && ticket.delivery == DeliveryOptions.PickUp) {
            return printTicketReceipt(ticket)
        }
        // Credentials are read once and passed to `printStore`, so store and device come from the
        // same credentials.
        val creds = provisioningStore.credentials()
        val store = printStore(creds = creds)
        // Without credentials, device and store ids fall back to `EMPTY_UUID`.
        val device = PosDevice(creds?.deviceId ?: EMPTY_UUID, creds?.storeId ?: EMPTY_UUID)
        // The table number comes from the ticket reference; a missing ticket passes a `null`
        // reference.
        return sendToConfiguredPrinter(
            receiptRenderer.renderReceiptReceipt(
                receipt,
                null,
                device,
                store,
                configuredReceiptDesign(),
                TableOrders.tableNoOf(ticket?.reference),
            ),
        )
    }

    /** Prints the receipt of an app order, using the server's receipt number when one exists. */
    suspend fun printAppOrderReceipt(
        order: LiteAppOrder,
        labels: LiteOrderReceipt.Labels,
    ): Boolean {
        // The order request carries the date used to look up the server's receipts.
        val request = order.order
        // Receipts are fetched for the order's date, or today when it has none; a `null` list or
        // no matching order id leaves `match` `null`.
        val match =
            appOrderReceipts.receipts(request.date ?: LocalDate.now())
                ?.firstOrNull { it.orderId == request.orderRequestId }
        // Read once and shared by the device and print-store lookups below.
        val creds = provisioningStore.credentials()
        // A placeholder till prints no cashier name.
        val cashier = currentTill.takeUnless { it.isPlaceholder() }?.cashier
        // Without a match the receipt has no server receipt number and is stamped with the current
        // time.
        val receipt =
            LiteOrderReceipt.receipt(request, match?.receiptNo, labels, cashier, match?.at ?: OffsetDateTime.now())
        // The configured design is adapted for app orders, and the call number is derived from the
        // request and the receipt number.
        val bytes =
            receiptRenderer.renderReceiptReceipt(
                receipt,
                null,
                PosDevice(creds?.deviceId ?: EMPTY_UUID, creds?.storeId ?: EMPTY_UUID),
                printStore(creds = creds),
                LiteOrderReceipt.design(configuredReceiptDesign()),
                callNo = LiteOrderReceipt.callNo(request, match?.receiptNo),
            )
        // `false` when no printer is configured or the spooler reports anything but printed.
        return sendToConfiguredPrinter(bytes)
    }

    /**
     * Uses the ticket renderer, with the same credentials fallback to `EMPTY_UUID` as a receipt
     * reprint.
     */
    suspend fun printTicketReceipt(ticket: Ticket): Boolean {
        // Read once so the store and device ids come from the same credentials.
        val creds = provisioningStore.credentials()
        val store = printStore(creds = creds)
        val device = PosDevice(creds?.deviceId ?: EMPTY_UUID, creds?.storeId ?: EMPTY_UUID)
        return sendToConfiguredPrinter(
            receiptRenderer.renderTicketReceipt(ticket, null, device, store, configuredReceiptDesign()),
        )
    }

    /**
     * Prints a refund slip with the current credentials, store and receipt design.
     */
    suspend fun printReturnedReceipt(returnedReceipt: ReturnedReceipt): Boolean {
        // Read once, shared by the store and device lookups.
        val creds = provisioningStore.credentials()
        val store = printStore(creds = creds)
        val device = PosDevice(creds?.deviceId ?: EMPTY_UUID, creds?.storeId ?: EMPTY_UUID)
        return sendToConfiguredPrinter(
            receiptRenderer.renderReturnedReceipt(returnedReceipt, device, store, configuredReceiptDesign()),
        )
    }

    /** Prints a till closure summary; store and device fall back to the till's own ids. */
    suspend fun printTillClosureSummary(summary: TillClosureSummary): Boolean {
        // Credentials may be `null`; the till's own ids fill in below.
        val creds = provisioningStore.credentials()
        // A store already on the summary wins; otherwise the print store is resolved with the
        // till's store id as fallback.
        val store = summary.store ?: printStore(summary.till.storeId, creds)
        // A device on the summary wins; otherwise credential ids are preferred over the till's
        // ids, and the till number fills both remaining arguments.
        val device =
            summary.device ?: PosDevice(
                creds?.deviceId ?: summary.till.deviceId,
                creds?.storeId ?: summary.till.storeId,
                summary.till.no,
                summary.till.no,
            )
        // Renders with the configured receipt design and spools to the receipt printer.
        return sendToConfiguredPrinter(
            receiptRenderer.renderTillClosureSummary(summary, device, store, configuredReceiptDesign()),
        )
    }

    /**
     * Reads the saved selection fresh on each call.
     */
    fun printerSelection(): PrinterSelection = printerSettings.load()

    /**
     * Later calls to `thaiTextMode`, `configuredReceiptDesign` and `receiptPrinterTarget` pick up
     * the saved selection, since each reloads it.
     */
    fun savePrinterSelection(selection: PrinterSelection) {
        printerSettings.save(selection)
    }

    /**
     * The designs last saved by `refreshReceiptDesigns`.
     */
    fun availableReceiptDesigns(): List<ReceiptDesign> = printerSettings.loadReceiptDesigns()

    /**
     * The `creds` default is evaluated at each call, so callers that omit it get the current
     * credentials; the fallback store id defaults to `EMPTY_UUID`.
     */
    fun printStore(
        fallbackStoreId: UUID = EMPTY_UUID,
        creds: DeviceCredentials? = provisioningStore.credentials(),
    ) = resolvePrintStore(creds, storeInfoStore::byId, fallbackStoreId)

    /**
     * Resolved on each call from the saved selection, the saved designs, the Sunmi check and the
     * handheld paper size; nothing is cached.
     */
    fun configuredReceiptDesign(): ReceiptDesign =
        resolveReceiptDesign(
            printerSettings.load(),
            printerSettings.loadReceiptDesigns(),
            SunmiPrinterConnection.isSunmiDevice(),
            HANDHELD_RECEIPT_PAPER_SIZE,
        )

    /**
     * Lists the printers already paired with the device.
     */
    fun bondedBluetoothPrinters(): List<BondedBluetoothPrinter> = BluetoothPrinterConnection.bondedPrinters(appContext)

    /**
     * `BLUETOOTH_CONNECT` is a runtime permission only from Android 12 (API S); below that this
     * returns `true` without checking.
     */
    fun hasBluetoothConnectPermission(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            appContext.checkSelfPermission("android.permission.BLUETOOTH_CONNECT") == PackageManager.PERMISSION_GRANTED

    /**
     * The probe is rendered at the column width of the current design.
     */
    suspend fun printThaiCodePageProbe(): Boolean =
        sendToConfiguredPrinter(EscPosThaiCodePageProbe.render(EscPos.columnsFor(configuredReceiptDesign().size)))

    /** Prints a test slip naming the design and its paper size (e.g. "Thermal80" → "80mm"). */
    suspend fun testConfiguredPrinter(): Boolean {
        // Resolved once so the name, size and columns all come from the same design.
        val design = configuredReceiptDesign()
        val columns = EscPos.columnsFor(design.size)
        val trimmed = design.size.name.removePrefix("Thermal")
        // A size name without the `Thermal` prefix is printed unchanged, since trimming leaves it
        // equal to the name.
        val sizeLabel = if (trimmed == design.size.name) design.size.name else "${trimmed}mm"
        return sendToConfiguredPrinter(EscPosPrinterTestSlip.render(design.name, sizeLabel, columns))
    }

    /**
     * Public entry for callers that already have printer bytes.
     */
    suspend fun printOnConfiguredPrinter(data: ByteArray): Boolean = sendToConfiguredPrinter(data)

    /** Spools [data] to the receipt printer; false when none is configured or printing failed. */
    private suspend fun sendToConfiguredPrinter(data: ByteArray): Boolean {
        // No configured printer returns `false` before anything is spooled.
        val ref = receiptPrinterTarget() ?: return false
        // Waits for the print outcome; every outcome except printed counts as failure.
        return printerSpooler.print(ref, listOf(data)) is PrintOutcome.Printed
    }

    /** Seeds the local database from the setup database; `null` without credentials or a device id. */
    suspend fun seedFromSetupDatabase(onProgress: (String) -> Unit): Int? {
        // Unprovisioned devices return `null`, which callers read as "no seed ran".
        val creds = provisioningStore.credentials() ?: return null
        // A device id is also required; credentials without one return `null` as well.
        val deviceId = creds.deviceId ?: return null
        return withContext(Dispatchers.IO) {
            // A new seeder runs per call on IO with the credentials and device id checked above.
            SetupSeeder(this@AppContainer).seedFromSetupDatabase(creds, deviceId, onProgress)
        }
    }

    /**
     * Built per call from the current credentials, so no drain runs while unprovisioned.
     */
    private fun saleDrainCoordinator(): SaleDrainCoordinator? {
        val creds = provisioningStore.credentials() ?: return null
        val transport = OkHttpDrainTransport(creds.baseUrl, creds.token, http)
        // Shares the outbox and stores with the writers; a missing device id is sent as
        // `EMPTY_UUID`.
        return SaleDrainCoordinator(
            outbox,
            salesStore,
            tillStore,
            returnedReceiptStore,
            transport,
            requestContext.deviceId ?: EMPTY_UUID,
        )
    }

    /**
     * Like the sale coordinator, rebuilt per call and `null` without credentials.
     */
    private fun tableSessionDrainCoordinator(): TableSessionDrainCoordinator? {
        val creds = provisioningStore.credentials() ?: return null
        val transport = OkHttpDrainTransport(creds.baseUrl, creds.token, http)
        // A missing device id is sent as `EMPTY_UUID`.
        return TableSessionDrainCoordinator(outbox, tableSessionStore, transport, requestContext.deviceId ?: EMPTY_UUID)
    }

    /** The store's take-away table: the local one, else created on the server and stored locally. */
    suspend fun ensureTakeawayTable(): DiningTable? =
        withContext(Dispatchers.IO) {
            // Without a store id there is no take-away table to look up.
            val storeId = requestContext.storeId ?: return@withContext null
            // The local tables are checked first, so the server is called only when none is found.
            val local = takeawayTable(diningTableStore.activeForStore(storeId))
            // A found local table returns without any network call.
            if (local != null) return@withContext local
            // Creating the table on the server needs credentials; without them the result is
            // `null`.
            val creds = provisioningStore.credentials() ?: return@withContext null
            // A failed server call gives `null`.
            val remote = DiningTableClient(creds.baseUrl, creds.token, http).ensureTakeaway(storeId).getOrNull()
            // The server's table is upserted locally so the next call finds it without the
            // network.
            if (remote != null) {
                diningTableStore.upsert(remote)
                remote
            } else {
                // The caller gets no table when the server call failed.
                null
            }
        }

    /**
     * Pulls only the given table's sessions into the local store.
     */
    suspend fun refreshTakeawaySessions(tableId: UUID) {
        withContext(Dispatchers.IO) {
            val creds = provisioningStore.credentials() ?: return@withContext
            // Does nothing when unprovisioned.
            TableSessionPullClient(creds.baseUrl, creds.token, tableSessionStore, http).pull(setOf(tableId))
        }
    }

    /**
     * Unprovisioned devices keep the designs already saved.
     */
    private fun refreshReceiptDesigns() {
        val creds = provisioningStore.credentials() ?: return
        // A `null` response also keeps the saved designs; only a non-null list replaces them.
        val designs = ReceiptDesignPullClient(creds.baseUrl, creds.token, http).designs() ?: return
        printerSettings.saveReceiptDesigns(designs)
    }

    /** Drains table sessions, then sales, in the background; failures are ignored. */
    fun triggerDrain() {
        // Fire and forget on the container's scope; the caller isn't told the result.
        scope.launch {
            // Each drain has its own `runCatching`, so a table-session failure doesn't stop the
            // sale drain; each gets its own timestamp.
            runCatching { tableSessionDrainCoordinator()?.drainAll(drainedAt = OffsetDateTime.now().toString()) }
            runCatching { saleDrainCoordinator()?.drainAll(drainedAt = OffsetDateTime.now().toString()) }
        }
    }

    /** Refreshes receipt designs (best effort), then drains; true when the drain didn't throw. */
    suspend fun drainNow(): Boolean {
        // A design refresh failure doesn't stop the drain.
        runCatching { refreshReceiptDesigns() }
        // One `runCatching` covers both drains, so a table-session failure skips the sale drain
        // and returns `false`.
        return runCatching {
            // Unprovisioned devices get `null` coordinators, so nothing drains and the result is
            // still `true`.
            tableSessionDrainCoordinator()?.drainAll(drainedAt = OffsetDateTime.now().toString())
            saleDrainCoordinator()?.drainAll(drainedAt = OffsetDateTime.now().toString())
        }.isSuccess
    }

    /**
     * Unlike `drainNow`, nothing is caught here, so drain exceptions reach the caller.
     */
    suspend fun sendQueuedNow() {
        // Table sessions drain before sales, as in the other drain entry points.
        tableSessionDrainCoordinator()?.drainAll(drainedAt = OffsetDateTime.now().toString())
        saleDrainCoordinator()?.drainAll(drainedAt = OffsetDateTime.now().toString())
    }

    /** Replaces the local dining tables with the server's; true on success. */
    suspend fun refreshDiningTables(): Boolean =
        withContext(Dispatchers.IO) {
            // Unprovisioned devices return `false` without touching local tables.
            val creds = provisioningStore.credentials() ?: return@withContext false
            val result = DiningTableClient(creds.baseUrl, creds.token, http).list()
            // Local tables are replaced only on success; a failure keeps the current list.
            result.onSuccess { diningTableStore.replaceAll(it) }
            // `true` exactly when the server list was fetched and stored.
            result.isSuccess
        }

    /**
     * Built per call; `null` when unprovisioned.
     */
    internal fun kitchenConfigClient(): KitchenConfigClient? {
        val creds = provisioningStore.credentials() ?: return null
        return KitchenConfigClient(creds.baseUrl, creds.token, http)
    }

    /**
     * An empty list returns before credentials are read.
     */
    internal suspend fun drainKitchenOrders(orders: List<KitchenOrder>) {
        if (orders.isEmpty()) return
        // Without credentials the orders are not sent from here.
        val creds = provisioningStore.credentials() ?: return
        val transport = OkHttpDrainTransport(creds.baseUrl, creds.token, http)
        // All orders go in one sync batch stamped with the device id, or `EMPTY_UUID` without one.
        transport.drain(
            encodeTerminalSyncBatch(requestContext.deviceId ?: EMPTY_UUID, kitchenOrders = orders),
        )
    }

    /** The local kitchen routing. */
    val kitchenRoutingStore: KitchenRoutingStore by lazy {
        // The preferences file name is scoped through `LiteHost.scoped`.
        KitchenRoutingStore(
            appContext.getSharedPreferences(LiteHost.scoped("fnb", "garnevel.lite.kitchen_routing"), Context.MODE_PRIVATE),
        )
    }

    /** The receipt printer as a spooler target; `null` when no printer is configured. */
    fun receiptPrinterTarget(): PrinterTargetRef? {
        // Loaded once, so the target type and its address come from the same selection.
        val selection = printerSettings.load()
        // Columns come from the current design and travel with the target.
        val columns = EscPos.columnsFor(configuredReceiptDesign().size)
        return when (resolvePrinterTarget(selection, SunmiPrinterConnection.isSunmiDevice())) {
            // The built-in printer needs no address.
            PrinterTarget.Sunmi -> PrinterTargetRef(PrinterConnectionType.BuiltIn, columns = columns)
            PrinterTarget.Bluetooth -> PrinterTargetRef(PrinterConnectionType.Bluetooth, selection.bluetoothAddress, columns)
            PrinterTarget.Network -> PrinterTargetRef(PrinterConnectionType.Network, selection.networkAddress, columns)
            // No configured printer gives `null`, which printing callers treat as failure.
            PrinterTarget.None -> null
        }
    }

    /**
     * The print spooler; each job ends with the renderer's paper cut. A job opens the printer its
     * target names, so kitchen chits reach their station's printer and receipts the counter's.
     */
    val printerSpooler: PrinterSpooler by lazy {
        // Built on first use; building it also builds the receipt renderer to get the paper-cut
        // bytes.
        PrinterSpooler(scope, PrinterConnectionFactory(this)::connect, receiptRenderer.renderPaperCut())
    }

    /** The latest kitchen-print failure, shown until cleared. */
    val kitchenPrintFailure = MutableStateFlow<KitchenPrintFailure?>(null)

    /**
     * Clearing hides the failure until the dispatcher reports another.
     */
    fun clearKitchenPrintFailure() {
        kitchenPrintFailure.value = null
    }

    /**
     * Any failure while reading kitchens gives an empty list.
     */
    fun kitchensForRouting(): List<Kitchen> = runCatching { kitchenDispatcher.kitchens() }.getOrDefault(emptyList())

    /**
     * Maps paired printers to name and address options; a failure, such as a missing permission,
     * gives an empty list.
     */
    fun bondedKitchenPrinters(): List<BondedPrinterOption> =
        runCatching {
            BluetoothPrinterConnection.bondedPrinters(appContext).map { BondedPrinterOption(it.name, it.address) }
        }.getOrDefault(emptyList())

    /**
     * Same Sunmi check the receipt target uses for its built-in printer.
     */
    fun hasBuiltInPrinter(): Boolean = SunmiPrinterConnection.isSunmiDevice()

    /** Prints [body] on [destination]; reports false at once when it has no printer. */
    fun testKitchenPrint(
        routing: KitchenRouting,
        destination: KitchenDestination,
        body: ByteArray,
        onResult: (Boolean) -> Unit,
    ) {
        // The receipt printer, a named printer from the routing, or none; an unknown printer id in
        // the routing also gives `null`.
        val ref =
            when (destination) {
                KitchenDestination.ReceiptPrinter -> receiptPrinterTarget()
                is KitchenDestination.Printer -> routing.printer(destination.printerId)?.target
                KitchenDestination.None -> null
            }
        // `onResult(false)` runs at once, and nothing is submitted.
        if (ref == null) {
            onResult(false)
            return
        }
        // Submitted without waiting; the callback reports `true` only when the outcome is printed.
        printerSpooler.submit(ref, listOf(body)) { outcome -> onResult(outcome is PrintOutcome.Printed) }
    }

    /**
     * Its lambdas read product kitchen types, store id, routing and language at dispatch time, and
     * it shares the receipt spooler.
     */
    val kitchenDispatcher: KitchenDispatcher by lazy {
        // Print failures overwrite `kitchenPrintFailure`, so only the latest one is shown; a
        // missing store id is sent as `EMPTY_UUID`.
        KitchenDispatcher(
            prefs = appContext.getSharedPreferences(LiteHost.scoped("fnb", "garnevel.lite.prefs"), Context.MODE_PRIVATE),
            scope = scope,
            kitchenTypeFor = { productId -> productStore.getById(productId)?.kitchenType },
            storeId = { requestContext.storeId ?: EMPTY_UUID },
            fetchKitchens = KitchenListLoader(this),
            fetchPrinterConfigs = PrinterConfigListLoader(this),
            drainKitchenOrders = KitchenOrderDrainer(this),
            now = { OffsetDateTime.now() },
            newId = { Uuid7.next() },
            routing = { kitchenRoutingStore.load() },
            receiptTarget = ReceiptPrinterTargetRef(this),
            spooler = printerSpooler,
            onPrintFailed = { station, reason ->
                kitchenPrintFailure.value = KitchenPrintFailure(station, reason)
            },
            language = { languageController.language.value.tag },
            zone = TenantZoneCurrentRef(printZone),
        )
    }

    /**
     * Returns whatever line list the dispatcher gives for the ticket and table number.
     */
    fun dispatchToKitchens(
        ticket: Ticket,
        tableNo: String?,
    ): List<LineItem> = kitchenDispatcher.dispatch(ticket, tableNo)

    /**
     * Launch-time kitchen refresh; `finishSetup` refreshes again after provisioning.
     */
    init {
        // One best-effort kitchen-dispatcher refresh on launch, off the main thread.
        scope.launch(Dispatchers.IO) {
            // Failures are swallowed; an unprovisioned device keeps whatever the dispatcher
            // already has.
            runCatching { kitchenDispatcher.refresh() }
        }
    }
}
