/*
 * Wires the app's objects together by hand: local stores over one lazily opened database, network
 * clients built on each call from the provisioned credentials, the print pipeline, and the view
 * models that receive this container. Most members are lazy, so first use fixes the order in which
 * things are built. Construction starts background work right away: a money-settings refresh, and,
 * in the last init block, a kitchen configuration load. Every print path renders ESC/POS bytes and
 * sends them through the single `printerSpooler` to a target resolved from the saved printer
 * selection. Tenant country feeds the print time zone, which `refreshTenantContext` recomputes.
 */
package com.garnevel.mixedrice.lite.di

import android.content.Context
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
import com.garnevel.core.data.EmployeeStore
import com.garnevel.core.data.LocalDataWiper
import com.garnevel.core.data.MessageOutbox
import com.garnevel.core.data.MirrorDatabase
import com.garnevel.core.data.ParkedTicketStore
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
import com.garnevel.core.fnbui.liteorders.HttpLiteFnbOrdersApi
import com.garnevel.core.fnbui.liteorders.LiteAppOrder
import com.garnevel.core.fnbui.liteorders.LiteAppOrderCashRecorder
import com.garnevel.core.fnbui.liteorders.LiteFnbCounter
import com.garnevel.core.fnbui.liteorders.LiteFnbOrdersHub
import com.garnevel.core.fnbui.liteorders.LiteOrderChitPrinter
import com.garnevel.core.fnbui.liteorders.LiteOrderReceipt
import com.garnevel.core.fnbui.liteorders.LiteOrderReceiptPrinter
import com.garnevel.core.fnbui.liteorders.LiteOrdersConnection
import com.garnevel.core.hardware.AndroidThaiLinePainter
import com.garnevel.core.hardware.BluetoothPrinterConnection
import com.garnevel.core.hardware.BondedBluetoothPrinter
import com.garnevel.core.hardware.NoOpPrinterConnection
import com.garnevel.core.hardware.PrintOutcome
import com.garnevel.core.hardware.PrinterConnection
import com.garnevel.core.hardware.PrinterSpooler
import com.garnevel.core.hardware.ScannerService
import com.garnevel.core.hardware.SunmiPrinterConnection
import com.garnevel.core.hardware.SunmiScannerService
import com.garnevel.core.hardware.TcpPrinterConnection
import com.garnevel.core.i18n.LanguageController
import com.garnevel.core.litehost.LiteHost
import com.garnevel.core.litehost.LiteSetupText
import com.garnevel.core.litehost.LiteTillSequence
import com.garnevel.core.litemenu.DishEditorViewModel
import com.garnevel.core.litemenu.DishRepository
import com.garnevel.core.litemenu.LiteMenuHost
import com.garnevel.core.litemenu.MenuViewModel
import com.garnevel.core.model.DemoRosterRow
import com.garnevel.core.model.DeviceResetBlockers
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
import com.garnevel.core.model.Store
import com.garnevel.core.model.TenantPrintZone
import com.garnevel.core.model.TenantZone
import com.garnevel.core.model.ThaiTextMode
import com.garnevel.core.model.Ticket
import com.garnevel.core.model.TillClosureSummary
import com.garnevel.core.model.Uuid7
import com.garnevel.core.model.isPlaceholder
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
import com.garnevel.core.provisioning.isSeededTenant
import com.garnevel.core.setupui.SetupCodeViewModel
import com.garnevel.core.sync.ActiveTillClient
import com.garnevel.core.sync.EmployeeSyncClient
import com.garnevel.core.sync.OkHttpDrainTransport
import com.garnevel.core.sync.ReceiptDesignPullClient
import com.garnevel.core.sync.SaleDrainCoordinator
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
import com.garnevel.mixedrice.lite.AppConfig
import com.garnevel.mixedrice.lite.data.AndroidSecureStore
import com.garnevel.mixedrice.lite.data.createDatabase
import com.garnevel.mixedrice.lite.net.KitchenConfigClient
import com.garnevel.mixedrice.lite.net.ProductWriteClient
import com.garnevel.mixedrice.lite.ui.cashier.CashierPinViewModel
import com.garnevel.mixedrice.lite.ui.checkout.CheckoutViewModel
import com.garnevel.mixedrice.lite.ui.itemmodify.ItemModifyViewModel
import com.garnevel.mixedrice.lite.ui.options.ProductOptionsViewModel
import com.garnevel.mixedrice.lite.ui.pos.PosViewModel
import com.garnevel.mixedrice.lite.ui.receipts.ReceiptListViewModel
import com.garnevel.mixedrice.lite.ui.refund.RefundViewModel
import com.garnevel.mixedrice.lite.ui.settings.SettingsViewModel
import com.garnevel.mixedrice.lite.ui.till.LockTillViewModel
import com.garnevel.mixedrice.lite.ui.till.OpenTillViewModel
import com.garnevel.mixedrice.lite.ui.till.TillClosureViewModel

import java.math.BigDecimal
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import okhttp3.OkHttpClient

/** Manual DI root of the Mixed Rice lite app. */
class AppContainer(context: Context) {

    /** Vendor hardware scan sink for the bundled scanner service. */
    @Volatile
    var hardwareScanSink: ((String) -> Unit)? = null

    /**
     * Holding the application context rather than the one passed in keeps the container from tying
     * itself to a shorter-lived component such as an Activity.
     */
    internal val appContext: Context = context.applicationContext

    /**
     * Built on first use; `finishSetup` takes its `done` and `later` texts from it.
     */
    internal val setupText: LiteSetupText by lazy { LiteSetupText(appContext, true) }

    /**
     * The SupervisorJob keeps one failing child from cancelling its siblings or the scope.
     * Main.immediate means a `launch` with no dispatcher, as in `triggerDrain`, starts on the main
     * thread, and runs at once when already called from it.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * One OkHttpClient is handed to every HTTP client built below, so they all share its
     * connection pool and threads.
     */
    internal val http = OkHttpClient()
    /**
     * The provisioning store and the request context are both built over this same secure store
     * instance.
     */
    private val secureStore = AndroidSecureStore(appContext)
    val provisioningStore = ProvisioningStore(secureStore)
    val requestContext = RequestContext(secureStore)
    val provisioningClient = ProvisioningClient(http)
    /**
     * Built on first access from the application context and a fixed name string.
     */
    val zoomController by lazy { ZoomController(appContext, "garnevel.lite.display") }
    /**
     * The provisioned language is applied once, when the controller is first used. Later changes
     * to the provisioned language are not re-applied by this block.
     */
    val languageController by lazy {
        LanguageController(appContext, "garnevel.lite.prefs").also {
            it.applyProvisionedLanguage(provisioningStore.language())
        }
    }

    /**
     * Starts from the value already in the request context, so observers see the stored country
     * until the bootstrap refresh or a later refresh publishes a new one.
     */
    private val _country = MutableStateFlow(requestContext.country)

    /** Tenant country; updated when money settings refresh reports a changed country. */
    val country: StateFlow<String?> = _country.asStateFlow()

    /**
     * Holds the stored settings at construction and is replaced only by the bootstrap job,
     * `refreshShopCountryNow` or `refreshTenantContext`.
     */
    private val _moneySettings = MutableStateFlow(requestContext.moneySettings)

    /** Tenant money settings loaded at bootstrap and after explicit settings refresh. */
    val moneySettings: StateFlow<OrganizationMoneySettings> = _moneySettings.asStateFlow()

    /**
     * Launched while the container is still being constructed, on the IO dispatcher. Unlike
     * `refreshTenantContext`, it does not call `printZone.refresh()`, so the print zone is not
     * recomputed here.
     */
    private val moneySettingsBootstrap: Job = scope.launch(Dispatchers.IO) {
        // A null result leaves both published values as they were at construction.
        val result = provisioningStore.refreshMoneySettingsIfAvailable(provisioningClient)
            ?: return@launch
        // The country is read back from the request context, while the settings come from the
        // refresh result itself.
        _country.value = requestContext.country
        _moneySettings.value = result.moneySettings
    }

    /** Re-reads the tenant money settings off the main thread and republishes the tenant context. */
    suspend fun refreshShopCountryNow() {
        // The value of the IO block is the refresh result. A null result returns before any
        // published state is touched.
        withContext(Dispatchers.IO) {
            provisioningStore.refreshMoneySettingsIfAvailable(provisioningClient)
        } ?: return
        // On success, republishes by reading both values from the request context rather than from
        // the result.
        refreshTenantContext()
    }

    /**
     * Called by `finishSetup` before the first import and by `refreshShopCountryNow`. The print
     * zone's lambda reads `country.value`, so the country must be set before `printZone.refresh()`
     * for the recomputed zone to reflect it.
     */
    fun refreshTenantContext() {
        _country.value = requestContext.country
        _moneySettings.value = requestContext.moneySettings
        // Runs last, so the zone is computed from the country set two lines above.
        printZone.refresh()
    }

    /**
     * Reuses the host-wide controller when `LiteHost` provides one. Otherwise it builds its own
     * controller on this container's scope, with downloads going to the cache directory.
     */
    val updateController: UpdateController by lazy {
        LiteHost.sharedUpdateController() ?: UpdateController(
            scope = scope,
            checker = UpdateChecker(http, AppConfig.manifestUrl),
            downloader = UpdateDownloader(http),
            installer = PackageInstallerApkInstaller(appContext),
            installedVersionCode = LiteHost.versionCode,
            downloadDir = appContext.cacheDir,
            reminderStore = SharedPreferencesUpdateReminderStore(appContext),
        )
    }

    // Lazy: the database opens on first data access.
    private val mirrorDatabase: MirrorDatabase by lazy { createDatabase(appContext) }
    /**
     * Every store below shares this database. The first access to any of them opens it through
     * `mirrorDatabase`.
     */
    private val db: GarneVelDatabase by lazy { mirrorDatabase.database }

    /**
     * Reading the cart creates `posViewModel` if it did not exist yet. The cart state is sampled
     * once, at call time.
     */
    fun resetBlockers(): DeviceResetBlockers =
        LocalDataWiper.resetBlockers(mirrorDatabase.driver, posViewModel.state.value.cart.isNotEmpty())

    /**
     * The cart check is passed as a lambda, so the wiper evaluates it when it runs rather than
     * when this method is called.
     */
    fun wipeLocalData(): List<String> =
        LocalDataWiper.wipe(mirrorDatabase.driver) { posViewModel.state.value.cart.isNotEmpty() }

    fun relaunchAfterReset() {
        // Delegates the restart to the update module's helper after a local wipe.
        relaunchFromScratch(appContext)
    }

    /**
     * Each store is created lazily over the shared database and then kept for the life of the
     * container.
     */
    val productStore by lazy { ProductStore(db) }
    val outbox by lazy { MessageOutbox(db) }
    val salesStore by lazy { SalesStore(db) }
    val pricingStore by lazy { PricingStore(db) }
    val customerStore by lazy { CustomerStore(db) }
    val employeeStore by lazy { EmployeeStore(db) }

    /** Supervisor roster for seeded demo tenants only; null otherwise. */
    fun demoSupervisorRoster(): (suspend () -> List<DemoRosterRow>)? {
        // Tenants that are not seeded get null, so callers can hide the demo roster entirely.
        if (!isSeededTenant(provisioningStore.tenantStatus())) return null
        // Each call of the returned lambda switches to IO and builds the roster again; nothing is
        // cached.
        return { withContext(Dispatchers.IO) { DemoSupervisorRoster(this@AppContainer)() } }
    }

    /** Cashier roster for seeded demo tenants only; null otherwise. */
    fun demoRoster(): (suspend () -> List<DemoRosterRow>)? {
        if (!isSeededTenant(provisioningStore.tenantStatus())) return null
        return { withContext(Dispatchers.IO) { DemoRosterForAnyone(this@AppContainer)() } }
    }

    /**
     * Built fresh each call, so it always uses the current credentials. Returns null before
     * provisioning.
     */
    fun employeeSyncClient(): EmployeeSyncClient? {
        val credentials = provisioningStore.credentials() ?: return null
        return EmployeeSyncClient(credentials.baseUrl, credentials.token, employeeStore, http)
    }

    val tillStore by lazy { TillStore(db) }
    val cashMovementStore by lazy { CashMovementStore(db) }
    val returnedReceiptStore by lazy { ReturnedReceiptStore(db) }
    val varianceStore by lazy { VarianceStore(db) }
    val addOnStore by lazy { AddOnStore(db) }
    val paymentTypeStore by lazy { PaymentTypeStore(db) }
    val parkedTicketStore by lazy { ParkedTicketStore(db) }
    /**
     * Its `online` value gates the scan lookup, till numbering and the foreground catalog refresh
     * below.
     */
    val connectivityMonitor by lazy { ConnectivityMonitor(appContext) }

    /** Unknown-barcode lifecycle: queued while offline, resolved against the server once online. */
    val unknownScanGate: UnknownScanGate by lazy {
        // Online state is read through a lambda on each check, and found results become
        // user-facing notices built with the application context.
        UnknownScanGate(
            scope = scope,
            isOnline = { connectivityMonitor.online.value },
            lookup = UnknownScanLookup(this@AppContainer),
            describe = { found ->
                found.notice(appContext)
            },
        )
    }
    /**
     * Writes charged sales to the sales store and the outbox. The outbox is later emptied by the
     * drain coordinator built in `saleDrainCoordinator`.
     */
    val chargedSaleWriter by lazy { ChargedSaleWriter(salesStore, outbox) }
    /**
     * Pricing data source reads from both the pricing store and the customer store.
     */
    val pricingDataSource by lazy { SqlitePricingDataSource(pricingStore, customerStore) }

    // Resolves prices against the real wall clock.
    val priceResolver by lazy {
        // The clock lambda is evaluated per price resolution, not captured once.
        ProductPriceResolver(pricingDataSource, now = { OffsetDateTime.now() })
    }
    val saleBuilder by lazy {
        // Each new sale entity gets a fresh id and the current time from these lambdas.
        SaleBuilder(newId = { Uuid7.next() }, now = { OffsetDateTime.now() })
    }
    /**
     * Till records go to the till store and the outbox, with ids from the same generator sales
     * use.
     */
    val tillWriter by lazy {
        TillWriter(
            tills = tillStore,
            outbox = outbox,
            newId = { Uuid7.next() },
        )
    }
    /**
     * Refunds are stored as returned receipts and queued in the outbox for the next drain.
     */
    val refundWriter by lazy {
        RefundWriter(returnedReceiptStore, outbox, newId = { Uuid7.next() })
    }
    /**
     * Local device rows, looked up by the two permission checks below.
     */
    val posDeviceStore by lazy { PosDeviceStore(db) }

    /**
     * Any missing step gives false: no device id, no device row, a null flag, or an exception
     * while reading. For example, an unprovisioned device with no id yields null, and `null ==
     * true` is false.
     */
    fun allowsPastDayReceiptLookup(): Boolean = runCatching {
        requestContext.deviceId?.let { posDeviceStore.byId(it) }?.allowPastDayReceiptLookup
    }.getOrNull() == true

    /**
     * Same fallback chain as the lookup above, applied to the flag that permits checkout without a
     * receipt.
     */
    fun allowsCheckoutWithoutReceipt(): Boolean = runCatching {
        requestContext.deviceId?.let { posDeviceStore.byId(it) }?.allowCheckoutWithoutReceipt
    }.getOrNull() == true

    /** Local mirror of the server store information. */
    val storeInfoStore by lazy { StoreInfoStore(db) }

    /** Local tenant settings store. */
    val settingStore by lazy { SettingStore(db) }

    /** Imports the setup database into the local stores. */
    internal val setupDatabaseImporter by lazy {
        // The importer receives every store the setup import fills, with the store info store
        // passed by name.
        SetupDatabaseImporter(
            db, productStore, customerStore, employeeStore, varianceStore,
            addOnStore, pricingStore, paymentTypeStore, posDeviceStore,
            settingStore,
            storeInfoStore = storeInfoStore,
        )
    }

    /** Print zone follows the tenant's country, not the device's location — see [resolvePrintStore]. */
    private val printZone = TenantPrintZone { TenantZone.of(printStore(), country.value) ?: ZoneId.systemDefault() }

    /**
     * The result comes from the print zone's cached value, which `refreshTenantContext`
     * recomputes. If no tenant zone can be derived, it falls back to the system default zone.
     */
    fun tenantZone(): ZoneId = printZone.current()

    /**
     * The zone is passed as a provider, so each render reads the print zone's value at that
     * moment.
     */
    val receiptRenderer by lazy {
        EscPosReceiptRenderer(zone = CurrentZoneProvider(printZone)::invoke)
    }

    /** Printer settings kept in the "lite_printer" prefs file. */
    internal val printerSettings = PrinterSettingsStore(appContext, "lite_printer")

    /** Android Canvas-backed rasterizer handing Thai line bitmaps to the ESC/POS raster path. */
    private val thaiLinePainter by lazy {
        // The maximum width is recomputed from the current receipt design on each call, so a
        // paper-size change applies to the next raster line.
        AndroidThaiLinePainter(maxWidthDots = { EscPosRaster.dotsFor(EscPos.columnsFor(configuredReceiptDesign().size)) })
    }

    /**
     * Sets process-wide hooks on `EscPos`. Properties initialize in declaration order, and
     * `printerSettings` is declared above this block, so it already exists when the lambdas first
     * run.
     */
    init {
        // The saved code page is read on every use, so a changed setting applies without a
        // restart.
        EscPos.thaiCodePageProvider = { printerSettings.load().thaiCodePage }
        // Thai text is rasterized only when the printer is set to picture mode.
        EscPos.rasterPainterProvider = {
            if (thaiTextMode() == ThaiTextMode.Picture) thaiLinePainter as EscPosRaster.Painter else null
        }
    }

    /**
     * Combines the saved selection with whether this device has the built-in printer.
     */
    fun thaiTextMode(): ThaiTextMode =
        liteThaiTextMode(printerSettings.load(), SunmiPrinterConnection.isSunmiDevice())

    /**
     * Vendor scanner service, created only when first requested.
     */
    val scannerService: ScannerService by lazy { SunmiScannerService(appContext) }

    /** Runs the first catalog import after provisioning and returns the text to show. */
    suspend fun finishSetup(progress: (String) -> Unit): String {
        // Republishes the tenant context first, so the import and the print zone use the newly
        // provisioned country.
        refreshTenantContext()
        // A null import result counts as 0 and leads to `done(0)`. An exception leads to
        // `later()`. The kitchen refresh runs on either path, and its own failure is ignored.
        return runCatching { seedFromSetupDatabase { msg -> progress(msg) } ?: 0 }
            // The kitchens and their printers come with the new store too; the refresh at launch
            // ran before there were credentials to fetch them with.
            .also { runCatching { kitchenDispatcher.refresh() } }
            .fold(onSuccess = { setupText.done(it) }, onFailure = { setupText.later() })
    }

    /**
     * A new repository is built over the menu host on each call.
     */
    suspend fun setProductPrice(product: Product, selling: BigDecimal): Result<Product> =
        DishRepository(liteMenuHost).setPrice(product, selling)

    /**
     * A new view model each call. Its completion callback ignores the provisioning result and runs
     * `finishSetup` with the progress reporter.
     */
    fun setupViewModel(): SetupCodeViewModel =
        SetupCodeViewModel(
            scope, provisioningClient, provisioningStore,
            AppConfig.defaultServerUrl, setOf("MixedRice"),
        ) { _: ProvisionResult, progress -> finishSetup(progress) }

    /**
     * Lazy view models live as long as the container. The `new…` factories below build a fresh
     * instance on each call.
     */
    val cashierPinViewModel: CashierPinViewModel by lazy { CashierPinViewModel(this) }

    val settingsViewModel: SettingsViewModel by lazy { SettingsViewModel(this) }

    val appOrderSession: AppOrderSession by lazy { AppOrderSession(appContext) }

    /**
     * The connection lambda reads credentials each time it is invoked. It yields null when there
     * are no credentials or no store id.
     */
    val appOrderReceipts: AppOrderReceiptSource by lazy {
        HttpAppOrderReceipts(http = http) {
            val credentials = provisioningStore.credentials()
            credentials?.storeId?.let { storeId ->
                AppOrderReceiptsConnection(
                    baseUrl = credentials.baseUrl,
                    token = credentials.token,
                    storeId = storeId,
                )
            }
        }
    }

    /** F&B order hub of the Mixed Rice counter; binds lazily to the provisioned device. */
    val liteOrders: LiteFnbOrdersHub by lazy {
        // While `currentTill` is still the placeholder, `staff` and `cashTillId` yield null, so
        // orders carry no cashier or till.
        LiteFnbOrdersHub(
            context = appContext,
            scope = scope,
            counter = LiteFnbCounter.MixedRice,
            connection = {
                val creds = provisioningStore.credentials()
                creds?.storeId?.let { storeId ->
                    LiteOrdersConnection(
                        storeId = storeId,
                        baseUrl = creds.baseUrl,
                        api = HttpLiteFnbOrdersApi(
                            baseUrl = creds.baseUrl,
                            token = creds.token,
                            http = http,
                            khai = HttpKhaiCounterClient(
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
            chitPrinter = AppOrderChitPrinter(this),
            cashRecorder = LiteOrderCashRecorder(this),
            cashTillId = { currentTill.takeUnless { it.isPlaceholder() }?.salesTillId },
            bindPaymentSession = { tab -> appOrderSession.bind(tab, currentTill.salesTillId) },
            language = { languageController.language.value.tag },
            receiptPrinter = AppOrderReceiptPrinter(this),
        )
    }

    /**
     * A single instance that reset, catalog sync and the foreground refresh read their cart state
     * from.
     */
    val posViewModel: PosViewModel by lazy { PosViewModel(this) }

    /** Session till; starts as a placeholder until a real till is opened. */
    var currentTill: SalesTill = SalesTill(
        Uuid7.next(),
        EMPTY_UUID,
        EMPTY_UUID,
        "1",
        EMPTY_UUID,
        "Cashier",
        SalesTillStatus.Open,
        LocalDate.now(),
    )
        set(value) {
            // The initializer does not run this setter, so the starting placeholder never notifies
            // the hub. The first real assignment creates `liteOrders` if it does not exist yet.
            field = value
            // The till counts as open only when it is not the placeholder, its status is Open, and
            // it has no closing time.
            liteOrders.setTillOpen(!value.isPlaceholder() &&
                value.status == SalesTillStatus.Open && value.closed == null)
        }

    /**
     * Each `new…` factory returns a fresh view model bound to this container, so no screen state
     * carries over between uses.
     */
    fun newCheckoutViewModel(): CheckoutViewModel = CheckoutViewModel(this)

    fun newTillClosureViewModel(): TillClosureViewModel = TillClosureViewModel(this)

    fun newLockTillViewModel(): LockTillViewModel = LockTillViewModel(this)

    fun newOpenTillViewModel(): OpenTillViewModel = OpenTillViewModel(this)

    fun newReceiptListViewModel(): ReceiptListViewModel = ReceiptListViewModel(this)

    fun newRefundViewModel(receiptId: UUID): RefundViewModel = RefundViewModel(this, receiptId)

    fun newItemModifyViewModel(lineId: UUID): ItemModifyViewModel = ItemModifyViewModel(this, lineId)

    fun newProductOptionsViewModel(productId: UUID, editLineId: UUID? = null): ProductOptionsViewModel =
        ProductOptionsViewModel(this, productId, editLineId)

    /**
     * The container is passed for both constructor parameters.
     */
    val liteMenuHost: LiteMenuHost by lazy { LiteMenuHostImpl(this, this) }

    /**
     * Menu view models work only through the menu host, never through the container directly.
     */
    fun newMenuViewModel(): MenuViewModel = MenuViewModel(liteMenuHost)

    fun newDishEditorViewModel(
        productId: UUID?,
        prefillBarcode: String?,
        addToCart: Boolean,
        scan: Boolean = false,
    ): DishEditorViewModel = DishEditorViewModel(liteMenuHost, productId, prefillBarcode, addToCart, scan)

    /**
     * Delegates numbering to `LiteTillSequence`, which receives the application context, device,
     * day and an optional server sequence.
     */
    fun <T> openWithSharedTillSequence(
        deviceId: UUID,
        date: LocalDate,
        remoteSequence: Int?,
        create: (Int) -> T,
        number: (T) -> String,
    ): T = LiteTillSequence.open(appContext, deviceId, date, remoteSequence, create, number)

    /** Aligns the local till number with the one the server assigned, when online. */
    suspend fun reconcileTillNumber(till: SalesTill) {
        // Returns without any change when offline, when unprovisioned, or when the server has no
        // number for the till.
        if (!connectivityMonitor.online.value) return
        val credentials = provisioningStore.credentials() ?: return
        val number = TillSequenceClient(credentials.baseUrl, credentials.token, http)
            .numberForTill(till.salesTillId) ?: return
        // Only the database rewrite is moved to IO; the lookup runs on the caller's dispatcher.
        withContext(Dispatchers.IO) {
            TillNumberReconciliation.apply(db, mirrorDatabase.driver, till.salesTillId, number)
        }
    }

    /**
     * Null means no server sequence: the device is offline or unprovisioned, or the client
     * returned none. The day is converted with `TillNumberGenerator.versionDay` before it is sent.
     */
    suspend fun nextTillSequence(date: LocalDate, deviceId: UUID): Int? {
        if (!connectivityMonitor.online.value) return null
        val credentials = provisioningStore.credentials() ?: return null
        return TillSequenceClient(credentials.baseUrl, credentials.token, http)
            .nextSequence(TillNumberGenerator.versionDay(date), deviceId)
    }

    /**
     * Missing credentials are reported as Unreachable rather than as null, so callers handle them
     * like a failed lookup.
     */
    suspend fun lookupActiveTill(cashierId: UUID): RemoteActiveTill {
        val credentials = provisioningStore.credentials() ?: return RemoteActiveTill.Unreachable
        return ActiveTillClient(credentials.baseUrl, credentials.token, http).lookup(cashierId)
    }

    /**
     * A new client per call, carrying the current credentials. Returns null before provisioning.
     */
    internal fun productWriteClient(): ProductWriteClient? {
        val credentials = provisioningStore.credentials() ?: return null
        return ProductWriteClient(credentials.baseUrl, credentials.token, http)
    }

    /**
     * The POS reloads whenever the import ran, even when it imported 0 items. A null count (not
     * provisioned) skips the reload.
     */
    suspend fun syncCatalogNow(onProgress: (String) -> Unit): Int? {
        val count = seedFromSetupDatabase(onProgress)
        if (count != null) posViewModel.reload()
        return count
    }

    /**
     * The refresh runs only when the device is provisioned and online. It also waits until the POS
     * cart is empty, so the catalog is not replaced while items are in the cart.
     */
    val foregroundCatalogRefresh: ForegroundCatalogRefresh by lazy {
        ForegroundCatalogRefresh(
            scope = scope,
            isOnline = { provisioningStore.isProvisioned() && connectivityMonitor.online.value },
            isIdle = { posViewModel.state.value.cart.isEmpty() },
            refresh = com.garnevel.mixedrice.lite.di.ForegroundCatalogRefresh(this@AppContainer)::invoke,
        )
    }

    /** Local tenders; when none are stored on a provisioned device, re-imports once and reads again. */
    suspend fun availablePaymentTypes(): List<PaymentType> = withContext(Dispatchers.IO) {
        // A read failure counts as no tenders.
        val tenders = runCatching { paymentTypeStore.tenders() }.getOrDefault(emptyList())
        // Returns at once when any tenders exist, or when the device is unprovisioned and there is
        // nothing to re-import.
        if (tenders.isNotEmpty() || !provisioningStore.isProvisioned()) return@withContext tenders
        // Exactly one re-import attempt; its failure is ignored and the second read decides the
        // result, which may still be empty.
        runCatching { seedFromSetupDatabase {} }
        runCatching { paymentTypeStore.tenders() }.getOrDefault(emptyList())
    }

    /**
     * The trailing slash is trimmed before appending, so a base URL ending in "/api/" gives
     * "/api/inventories/products" without a double slash. Returns null when unprovisioned.
     */
    fun backOfficeProductsUrl(): String? =
        provisioningStore.credentials()?.baseUrl?.trimEnd('/')?.let { "$it/inventories/products" }

    /**
     * Without credentials, the device ids fall back to EMPTY_UUID. The table number comes from the
     * stored ticket's reference, which may be null when the ticket is not found.
     */
    suspend fun reprintReceipt(receipt: Receipt): Boolean {
        val credentials = provisioningStore.credentials()
        val store = printStore(creds = credentials)
        val device = PosDevice(credentials?.deviceId ?: EMPTY_UUID, credentials?.storeId ?: EMPTY_UUID)
        val design = configuredReceiptDesign()
        val ticket = salesStore.ticket(receipt.ticketId)
        return sendToConfiguredPrinter(
            receiptRenderer.renderReceiptReceipt(
                receipt, null, device, store, design, TableOrders.tableNoOf(ticket?.reference),
            ),
        )
    }

    /**
     * Fetches the server receipts for the order's date, or today when the order has none, and
     * matches one by order request id. With no match, the receipt number is null and the print
     * time is now.
     */
    suspend fun printAppOrderReceipt(order: LiteAppOrder, labels: LiteOrderReceipt.Labels): Boolean {
        val request = order.order
        val receipts = appOrderReceipts.receipts(request.date ?: LocalDate.now())
        val receipt = receipts?.firstOrNull { it.orderId == request.orderRequestId }
        val credentials = provisioningStore.credentials()
        val receiptSlip = LiteOrderReceipt.receipt(
            request,
            receipt?.receiptNo,
            labels,
            currentTill.takeUnless { it.isPlaceholder() }?.cashier,
            receipt?.at ?: OffsetDateTime.now(),
        )
        val bytes = receiptRenderer.renderReceiptReceipt(
            receiptSlip,
            null,
            PosDevice(credentials?.deviceId ?: EMPTY_UUID, credentials?.storeId ?: EMPTY_UUID),
            printStore(creds = credentials),
            LiteOrderReceipt.design(configuredReceiptDesign()),
            callNo = LiteOrderReceipt.callNo(request, receipt?.receiptNo),
        )
        return sendToConfiguredPrinter(bytes)
    }

    /**
     * Uses the same credential fallbacks as the reprint path.
     */
    suspend fun printTicketReceipt(ticket: Ticket): Boolean {
        val credentials = provisioningStore.credentials()
        val store = printStore(creds = credentials)
        val device = PosDevice(credentials?.deviceId ?: EMPTY_UUID, credentials?.storeId ?: EMPTY_UUID)
        return sendToConfiguredPrinter(
            receiptRenderer.renderTicketReceipt(ticket, null, device, store, configuredReceiptDesign()),
        )
    }

    /**
     * Returned receipts render through their own renderer entry, with the same device and store
     * fallbacks.
     */
    suspend fun printReturnedReceipt(returnedReceipt: ReturnedReceipt): Boolean {
        val credentials = provisioningStore.credentials()
        val store = printStore(creds = credentials)
        val device = PosDevice(credentials?.deviceId ?: EMPTY_UUID, credentials?.storeId ?: EMPTY_UUID)
        return sendToConfiguredPrinter(
            receiptRenderer.renderReturnedReceipt(returnedReceipt, device, store, configuredReceiptDesign()),
        )
    }

    /**
     * A store or device carried in the summary wins. Otherwise each id comes from the credentials,
     * then from the till, and the till number fills both of the last two device fields.
     */
    suspend fun printTillClosureSummary(summary: TillClosureSummary): Boolean {
        val credentials = provisioningStore.credentials()
        val store = summary.store ?: printStore(summary.till.storeId, credentials)
        val device = summary.device ?: PosDevice(
            credentials?.deviceId ?: summary.till.deviceId,
            credentials?.storeId ?: summary.till.storeId,
            summary.till.no,
            summary.till.no,
        )
        return sendToConfiguredPrinter(
            receiptRenderer.renderTillClosureSummary(summary, device, store, configuredReceiptDesign()),
        )
    }

    /**
     * Each call reads the saved selection again, so there is no cached copy to go stale.
     */
    fun printerSelection(): PrinterSelection = printerSettings.load()

    fun savePrinterSelection(selection: PrinterSelection) {
        printerSettings.save(selection)
    }

    fun availableReceiptDesigns(): List<ReceiptDesign> = printerSettings.loadReceiptDesigns()

    /**
     * The default `creds` argument is evaluated on every call, so callers without credentials at
     * hand still get the current ones.
     */
    fun printStore(
        fallbackStoreId: UUID = EMPTY_UUID,
        creds: DeviceCredentials? = provisioningStore.credentials(),
    ): Store = resolvePrintStore(creds, StoreByIdReference(storeInfoStore), fallbackStoreId)

    /**
     * The design choice depends on the saved selection, the saved designs, the device type and the
     * handheld paper size.
     */
    fun configuredReceiptDesign(): ReceiptDesign =
        resolveReceiptDesign(
            printerSettings.load(),
            printerSettings.loadReceiptDesigns(),
            SunmiPrinterConnection.isSunmiDevice(),
            HANDHELD_RECEIPT_PAPER_SIZE,
        )

    /**
     * Lists the bonded Bluetooth printers seen by the application context.
     */
    fun bondedBluetoothPrinters(): List<BondedBluetoothPrinter> =
        BluetoothPrinterConnection.bondedPrinters(appContext)

    /**
     * The runtime permission check applies only from API 31. Below that level the method returns
     * true without checking anything.
     */
    fun hasBluetoothConnectPermission(): Boolean =
        Build.VERSION.SDK_INT < 31 ||
            appContext.checkSelfPermission("android.permission.BLUETOOTH_CONNECT") == 0

    /**
     * Renders the probe for the column count of the current design and reports whether it printed.
     */
    suspend fun printThaiCodePageProbe(): Boolean =
        sendToConfiguredPrinter(EscPosThaiCodePageProbe.render(EscPos.columnsFor(configuredReceiptDesign().size)))

    /**
     * The column count follows from the design's paper size, the same way the receipt paths use
     * it.
     */
    suspend fun testConfiguredPrinter(): Boolean {
        val design = configuredReceiptDesign()
        val columns = EscPos.columnsFor(design.size)
        val trimmed = design.size.name.removePrefix("Thermal")
        // "Thermal58" prints as "58mm"; other size names print unchanged.
        val sizeLabel = if (trimmed == design.size.name) design.size.name else trimmed + "mm"
        return sendToConfiguredPrinter(EscPosPrinterTestSlip.render(design.name, sizeLabel, columns))
    }

    /**
     * Public entry for callers that already have rendered bytes.
     */
    suspend fun printOnConfiguredPrinter(data: ByteArray): Boolean = sendToConfiguredPrinter(data)

    /**
     * No configured target returns false without printing. Only a Printed outcome counts as
     * success.
     */
    private suspend fun sendToConfiguredPrinter(data: ByteArray): Boolean {
        val target = receiptPrinterTarget() ?: return false
        return printerSpooler.print(target, listOf(data)) is PrintOutcome.Printed
    }

    /**
     * Maps the resolved target to a newly built connection each call. The None target gets a
     * connection that does nothing.
     */
    private fun configuredPrinter(): PrinterConnection {
        val selection = printerSettings.load()
        return when (resolvePrinterTarget(selection, SunmiPrinterConnection.isSunmiDevice())) {
            PrinterTarget.Sunmi -> SunmiPrinterConnection(appContext)
            PrinterTarget.Bluetooth -> BluetoothPrinterConnection(appContext, selection.bluetoothAddress)
            PrinterTarget.Network -> TcpPrinterConnection(selection.networkAddress)
            PrinterTarget.None -> NoOpPrinterConnection()
        }
    }

    /** Downloads and imports the setup database for the provisioned device; null when not provisioned. */
    suspend fun seedFromSetupDatabase(onProgress: (String) -> Unit): Int? {
        // Null when there are no credentials, or when the credentials have no device id.
        val credentials = provisioningStore.credentials() ?: return null
        val deviceId = credentials.deviceId ?: return null
        // The download and import run on IO.
        return withContext(Dispatchers.IO) {
            SeedFromSetupDatabase(credentials, this@AppContainer, onProgress, deviceId).seed()
        }
    }

    /**
     * Built per call from the current credentials. A missing device id is sent as EMPTY_UUID.
     */
    private fun saleDrainCoordinator(): SaleDrainCoordinator? {
        val credentials = provisioningStore.credentials() ?: return null
        val transport = OkHttpDrainTransport(credentials.baseUrl, credentials.token, http)
        return SaleDrainCoordinator(
            outbox, salesStore, tillStore, returnedReceiptStore,
            transport, requestContext.deviceId ?: EMPTY_UUID,
        )
    }

    /**
     * A null result from the server leaves the stored designs as they are.
     */
    private fun refreshReceiptDesigns() {
        val credentials = provisioningStore.credentials() ?: return
        val designs = ReceiptDesignPullClient(credentials.baseUrl, credentials.token, http).designs() ?: return
        printerSettings.saveReceiptDesigns(designs)
    }

    /** Fire-and-forget outbox drain; failures are swallowed. */
    fun triggerDrain() {
        // Runs on the container's main-thread scope, and any exception is discarded.
        scope.launch {
            runCatching {
                saleDrainCoordinator()?.drainAll(drainedAt = OffsetDateTime.now().toString())
            }
        }
    }

    /** Refreshes receipt designs, then drains the outbox; true when the drain did not throw. */
    suspend fun drainNow(): Boolean {
        // A failed design refresh does not stop the drain. An unprovisioned device has no
        // coordinator, so nothing throws and the method returns true.
        runCatching { refreshReceiptDesigns() }
        return runCatching {
            saleDrainCoordinator()?.drainAll(drainedAt = OffsetDateTime.now().toString())
        }.isSuccess
    }

    /**
     * Unlike the two methods above, this one lets exceptions from the drain reach the caller.
     */
    suspend fun sendQueuedNow() {
        saleDrainCoordinator()?.drainAll(drainedAt = OffsetDateTime.now().toString())
    }

    /**
     * Null before provisioning; otherwise a new client with the current credentials.
     */
    internal fun kitchenConfigClient(): KitchenConfigClient? {
        val credentials = provisioningStore.credentials() ?: return null
        return KitchenConfigClient(credentials.baseUrl, credentials.token, http)
    }

    /**
     * An empty list returns before any network work. The batch carries only kitchen orders, under
     * the device id or EMPTY_UUID.
     */
    internal suspend fun drainKitchenOrders(orders: List<KitchenOrder>) {
        if (orders.isEmpty()) return
        val credentials = provisioningStore.credentials() ?: return
        val transport = OkHttpDrainTransport(credentials.baseUrl, credentials.token, http)
        transport.drain(
            encodeTerminalSyncBatch(requestContext.deviceId ?: EMPTY_UUID, kitchenOrders = orders),
        )
    }

    /** Per-category kitchen routing, kept in a device-local prefs file scoped per brand. */
    val kitchenRoutingStore: KitchenRoutingStore by lazy {
        // Stored in private prefs under a name built by `LiteHost.scoped`.
        KitchenRoutingStore(
            appContext.getSharedPreferences(
                LiteHost.scoped("campur", "garnevel.lite.kitchen_routing"),
                Context.MODE_PRIVATE,
            ),
        )
    }

    /** Printer target of the receipt printer, or null when no printer is configured. */
    fun receiptPrinterTarget(): PrinterTargetRef? {
        // Every target carries the column count of the current design. The built-in target has no
        // address, and None yields null.
        val selection = printerSettings.load()
        val columns = EscPos.columnsFor(configuredReceiptDesign().size)
        return when (resolvePrinterTarget(selection, SunmiPrinterConnection.isSunmiDevice())) {
            PrinterTarget.Sunmi -> PrinterTargetRef(PrinterConnectionType.BuiltIn, columns = columns)
            PrinterTarget.Bluetooth ->
                PrinterTargetRef(PrinterConnectionType.Bluetooth, selection.bluetoothAddress, columns)
            PrinterTarget.Network ->
                PrinterTargetRef(PrinterConnectionType.Network, selection.networkAddress, columns)
            PrinterTarget.None -> null
        }
    }

    /**
     * The one print spooler: kitchen tickets and receipt slips all submit through it,
     * so printers never contend with each other.
     */
    val printerSpooler: PrinterSpooler by lazy {
        // Connections are opened through the factory for each job. The paper-cut bytes are
        // rendered once, when the spooler is created.
        PrinterSpooler(
            scope = scope,
            open = PrinterConnectionFactory(this@AppContainer),
            cut = receiptRenderer.renderPaperCut(),
        )
    }

    /**
     * Set by the kitchen dispatcher's failure callback, and reset to null by
     * `clearKitchenPrintFailure`.
     */
    val kitchenPrintFailure = MutableStateFlow<KitchenPrintFailure?>(null)

    fun clearKitchenPrintFailure() {
        kitchenPrintFailure.value = null
    }

    /**
     * Any failure reading kitchens gives an empty list, so the routing screen still opens.
     */
    fun kitchensForRouting(): List<Kitchen> =
        runCatching { kitchenDispatcher.kitchens() }.getOrDefault(emptyList())

    /**
     * Bluetooth errors, such as a missing permission, give an empty list.
     */
    fun bondedKitchenPrinters(): List<BondedPrinterOption> =
        runCatching {
            BluetoothPrinterConnection.bondedPrinters(appContext)
                .map { printer -> BondedPrinterOption(printer.name, printer.address) }
        }.getOrDefault(emptyList())

    /**
     * True only on devices with the built-in printer.
     */
    fun hasBuiltInPrinter(): Boolean = SunmiPrinterConnection.isSunmiDevice()

    fun testKitchenPrint(
        routing: KitchenRouting,
        destination: KitchenDestination,
        body: ByteArray,
        onResult: (Boolean) -> Unit,
    ) {
        // The test target is the receipt printer, a printer from the given routing, or none. A
        // printer id the routing does not know also gives null.
        val target = when (destination) {
            KitchenDestination.ReceiptPrinter -> receiptPrinterTarget()
            is KitchenDestination.Printer -> routing.printer(destination.printerId)?.target
            KitchenDestination.None -> null
        }
        // With no target, the result is reported at once as failure and nothing is submitted.
        if (target == null) {
            onResult(false)
            return
        }
        // Submits without waiting. The callback receives true only for a Printed outcome.
        printerSpooler.submit(target, listOf(body)) { outcome -> onResult(outcome is PrintOutcome.Printed) }
    }

    val kitchenDispatcher: KitchenDispatcher by lazy {
        // Most inputs are lambdas or loaders that read the current state on each use. A missing
        // store id becomes EMPTY_UUID, and failed prints are published to `kitchenPrintFailure`.
        KitchenDispatcher(
            prefs = appContext.getSharedPreferences(
                LiteHost.scoped("campur", "garnevel.lite.prefs"),
                Context.MODE_PRIVATE,
            ),
            scope = scope,
            kitchenTypeFor = { productId -> productStore.getById(productId)?.kitchenType },
            storeId = { requestContext.storeId ?: EMPTY_UUID },
            fetchKitchens = KitchenListLoader(this)::invoke,
            fetchPrinterConfigs = PrinterConfigListLoader(this)::invoke,
            drainKitchenOrders = KitchenOrderDrain(this)::invoke,
            now = { OffsetDateTime.now() },
            newId = { Uuid7.next() },
            routing = { kitchenRoutingStore.load() },
            receiptTarget = ReceiptPrinterTargetProvider(this)::invoke,
            spooler = printerSpooler,
            onPrintFailed = { station, reason ->
                kitchenPrintFailure.value = KitchenPrintFailure(station, reason)
            },
            language = { languageController.language.value.tag },
            zone = TenantZoneProvider(printZone),
        )
    }

    /**
     * This block is last in the class, so every property above is already initialized. The lazy
     * dispatcher is built here on the IO thread.
     */
    init {
        // Loads the kitchen configuration in the background; failures are ignored.
        scope.launch(Dispatchers.IO) {
            runCatching { kitchenDispatcher.refresh() }
        }
    }

    /**
     * Hands the ticket and table number to the dispatcher and returns its list of line items.
     */
    fun dispatchToKitchens(ticket: Ticket, tableNo: String?): List<LineItem> =
        kitchenDispatcher.dispatch(ticket, tableNo)
}
