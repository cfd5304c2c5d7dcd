/*
 * Builds and holds the till app's shared objects by hand: one OkHttp client, a secure store behind
 * both provisioning and request context, a lazily opened database with the stores and writers on
 * top of it, printer settings and renderers, and view models that are handed the container itself.
 * Most members are lazy, so the database opens on first use, while the coroutine scope, the
 * money-settings bootstrap job and the EscPos providers in init are set up at construction. Most
 * network helpers read device credentials from the provisioning store on every call and return
 * null, false or nothing when none are stored. Printing renders ESC/POS bytes with
 * receiptRenderer, resolves a target from the saved printer selection and hands both to the
 * spooler, while the drain methods push queued sales, cash movements and cash photos upstream.
 */
package com.garnevel.qsr.lite.di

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
import com.garnevel.core.data.EmployeeStore
import com.garnevel.core.data.LocalDataWiper
import com.garnevel.core.data.MessageOutbox
import com.garnevel.core.data.MirrorDatabase
import com.garnevel.core.data.PaymentTypeStore
import com.garnevel.core.data.PosDeviceStore
import com.garnevel.core.data.PricingStore
import com.garnevel.core.data.ProductStore
import com.garnevel.core.data.QueueTicketStore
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
import com.garnevel.core.designsystem.components.PinAttemptLimiter
import com.garnevel.core.fnbui.HttpKhaiCounterClient
import com.garnevel.core.fnbui.KitchenPrintFailure
import com.garnevel.core.fnbui.liteorders.HttpLiteFnbOrdersApi
import com.garnevel.core.fnbui.liteorders.LiteAppOrder
import com.garnevel.core.fnbui.liteorders.LiteFnbCounter
import com.garnevel.core.fnbui.liteorders.LiteFnbOrdersHub
import com.garnevel.core.fnbui.liteorders.LiteOrderChit
import com.garnevel.core.fnbui.liteorders.LiteOrderReceipt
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
import com.garnevel.core.posui.receipts.AppOrderSession
import com.garnevel.core.posui.receipts.HttpAppOrderReceipts
import com.garnevel.core.posui.receipts.AppOrderReceiptsConnection
import com.garnevel.core.posui.settings.ForegroundCatalogRefresh
import com.garnevel.core.posui.zoom.ZoomController
import com.garnevel.core.provisioning.DeviceCredentials
import com.garnevel.core.provisioning.ProvisioningClient
import com.garnevel.core.provisioning.ProvisioningStore
import com.garnevel.core.provisioning.RequestContext
import com.garnevel.core.provisioning.isSeededTenant
import com.garnevel.core.setupui.SetupCodeViewModel
import com.garnevel.core.sync.ActiveTillClient
import com.garnevel.core.sync.CashMovementDrainCoordinator
import com.garnevel.core.sync.CashPhotoUploader
import com.garnevel.core.sync.EmployeeSyncClient
import com.garnevel.core.sync.OkHttpDrainTransport
import com.garnevel.core.sync.ReceiptDesignPullClient
import com.garnevel.core.sync.SaleDrainCoordinator
import com.garnevel.core.sync.TillSequenceClient
import com.garnevel.feature.checkout.SaleBuilder
import com.garnevel.feature.checkout.TillNumberGenerator
import com.garnevel.feature.pricing.ProductPriceResolver
import com.garnevel.feature.printing.EscPos
import com.garnevel.feature.printing.EscPosPrinterTestSlip
import com.garnevel.feature.printing.EscPosRaster
import com.garnevel.feature.printing.EscPosReceiptRenderer
import com.garnevel.feature.printing.EscPosThaiCodePageProbe
import com.garnevel.qsr.lite.AppConfig
import com.garnevel.qsr.lite.data.AndroidSecureStore
import com.garnevel.qsr.lite.data.createDatabase
import com.garnevel.qsr.lite.domain.QueueOrders
import com.garnevel.qsr.lite.net.ProductWriteClient
import com.garnevel.qsr.lite.ui.cashier.CashierPinViewModel
import com.garnevel.qsr.lite.ui.checkout.CheckoutViewModel
import com.garnevel.qsr.lite.ui.itemmodify.ItemModifyViewModel
import com.garnevel.qsr.lite.ui.options.ProductOptionsViewModel
import com.garnevel.qsr.lite.ui.pos.PosViewModel
import com.garnevel.qsr.lite.ui.receipts.ReceiptListViewModel
import com.garnevel.qsr.lite.ui.refund.RefundViewModel
import com.garnevel.qsr.lite.ui.settings.SettingsViewModel
import com.garnevel.qsr.lite.ui.till.LockTillViewModel
import com.garnevel.qsr.lite.ui.till.OpenTillViewModel
import com.garnevel.qsr.lite.ui.till.TillClosureViewModel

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

/**
 * Manual composition root (no DI framework) wiring the app's stores, clients and view models.
 */
class AppContainer(context: Context) {
    /**
     * Holds the application context rather than the one passed in, so long-lived objects built
     * here do not keep an Activity alive.
     */
    internal val appContext: Context = context.applicationContext

    val lineEditMetadata: LineEditMetadataStore = LineEditMetadataStore(appContext)

    /**
     * Supplies the completion texts returned by finishSetup.
     */
    internal val setupText: LiteSetupText by lazy { LiteSetupText(appContext, true) }

    /**
     * SupervisorJob keeps one failing child from cancelling the others. Main.immediate runs
     * launched work at once when already on the main thread, so blocking work must switch to
     * Dispatchers.IO explicitly, as the launches below do.
     */
    val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * Every HTTP client built in this class shares this one instance and its connection pool.
     */
    internal val http: OkHttpClient = OkHttpClient()

    /**
     * The provisioning store and request context below both read from this single secure store.
     */
    private val secureStore = AndroidSecureStore(appContext)
    val provisioningStore = ProvisioningStore(secureStore)
    val requestContext = RequestContext(secureStore)
    val provisioningClient = ProvisioningClient(http)

    val zoomController: ZoomController by lazy { ZoomController(appContext, "garnevel.lite.display") }

    /**
     * When first accessed, the language provisioned for the device is applied before the
     * controller is returned.
     */
    val languageController: LanguageController by lazy {
        LanguageController(appContext, "garnevel.lite.prefs").apply {
            applyProvisionedLanguage(provisioningStore.language())
        }
    }

    /**
     * Starts from the country cached in requestContext. It is updated by the bootstrap job and by
     * refreshTenantContext, and printZone reads it.
     */
    private val _country = MutableStateFlow(requestContext.country)
    val country: StateFlow<String?> = _country.asStateFlow()

    private val _moneySettings = MutableStateFlow(requestContext.moneySettings)
    val moneySettings: StateFlow<OrganizationMoneySettings> = _moneySettings.asStateFlow()

    /**
     * Starts at construction on IO. Only when the refresh returns a result are the flows updated:
     * country is re-read from requestContext, and the money settings are taken from the result.
     */
    private val moneySettingsBootstrap: Job = scope.launch(Dispatchers.IO) {
        provisioningStore.refreshMoneySettingsIfAvailable(provisioningClient)?.let { result ->
            _country.value = requestContext.country
            _moneySettings.value = result.moneySettings
        }
    }

    /**
     * Reuses the controller shared through LiteHost when there is one. Otherwise it builds one
     * that checks the manifest URL, downloads and installs with the shared client and scope, and
     * keeps reminder state in shared preferences.
     */
    val updateController: UpdateController by lazy {
        LiteHost.sharedUpdateController() ?: run {
            val checker = UpdateChecker(http, AppConfig.manifestUrl)
            val downloader = UpdateDownloader(http)
            val installer = PackageInstallerApkInstaller(appContext)
            UpdateController(
                scope,
                checker,
                downloader,
                installer,
                LiteHost.versionCode,
                appContext.cacheDir,
                SharedPreferencesUpdateReminderStore(appContext),
            )
        }
    }

    /**
     * The database opens on first access to any store. db is the handle that every store below is
     * given.
     */
    private val mirrorDatabase: MirrorDatabase by lazy { createDatabase(appContext) }
    private val db: GarneVelDatabase by lazy { mirrorDatabase.database }

    /**
     * Each store wraps the same db instance, so all of them see one database.
     */
    val productStore: ProductStore by lazy { ProductStore(db) }
    val outbox: MessageOutbox by lazy { MessageOutbox(db) }
    val salesStore: SalesStore by lazy { SalesStore(db) }
    val pricingStore: PricingStore by lazy { PricingStore(db) }
    val customerStore: CustomerStore by lazy { CustomerStore(db) }
    val employeeStore: EmployeeStore by lazy { EmployeeStore(db) }
    /**
     * A single in-memory limiter that lasts as long as the container, so attempts are counted
     * across every screen that uses it.
     */
    val cashOutAuthLimiter: PinAttemptLimiter by lazy { PinAttemptLimiter() }
    val tillStore: TillStore by lazy { TillStore(db) }
    val cashMovementStore: CashMovementStore by lazy { CashMovementStore(db) }
    val returnedReceiptStore: ReturnedReceiptStore by lazy { ReturnedReceiptStore(db) }
    val varianceStore: VarianceStore by lazy { VarianceStore(db) }
    val addOnStore: AddOnStore by lazy { AddOnStore(db) }
    val paymentTypeStore: PaymentTypeStore by lazy { PaymentTypeStore(db) }

    val connectivityMonitor: ConnectivityMonitor by lazy { ConnectivityMonitor(appContext) }
    /**
     * The gate gets the live online flag, a lookup that builds an UnknownScanLookup over this
     * container for each barcode, and a formatter that turns a result into a notice using the app
     * context.
     */
    val unknownScanGate: UnknownScanGate by lazy {
        UnknownScanGate(scope, { connectivityMonitor.online.value }, { barcode ->
            UnknownScanLookup(this@AppContainer).lookup(barcode)
        }, { it.notice(appContext) })
    }

    /**
     * Writes charged sales by combining the sales store with the outbox, so a sale and its queued
     * message come from one writer.
     */
    val chargedSaleWriter: ChargedSaleWriter by lazy { ChargedSaleWriter(salesStore, outbox) }
    val pricingDataSource: SqlitePricingDataSource by lazy { SqlitePricingDataSource(pricingStore, customerStore) }
    /**
     * The clock is a lambda, so each price resolution reads the current time rather than the time
     * the resolver was created.
     */
    val priceResolver: ProductPriceResolver by lazy { ProductPriceResolver(pricingDataSource, { OffsetDateTime.now() }) }
    /**
     * Each built sale gets a fresh id from Uuid7.next and the time at the moment of the call.
     */
    val saleBuilder: SaleBuilder by lazy { SaleBuilder({ Uuid7.next() }, { OffsetDateTime.now() }) }
    val tillWriter: TillWriter by lazy { TillWriter(tillStore, outbox, { Uuid7.next() }) }
    val refundWriter: RefundWriter by lazy { RefundWriter(returnedReceiptStore, outbox, { Uuid7.next() }) }

    val posDeviceStore: PosDeviceStore by lazy { PosDeviceStore(db) }
    val storeInfoStore: StoreInfoStore by lazy { StoreInfoStore(db) }
    val settingStore: SettingStore by lazy { SettingStore(db) }
    /**
     * Takes every store it refills, so a setup import goes through the same db instance the app
     * reads.
     */
    internal val setupDatabaseImporter: SetupDatabaseImporter by lazy {
        SetupDatabaseImporter(db, productStore, customerStore, employeeStore, varianceStore, addOnStore, pricingStore, paymentTypeStore, posDeviceStore, settingStore, storeInfoStore = storeInfoStore)
    }

    /**
     * Zone used for printed times. It comes from the print store and the current country, and
     * falls back to the system zone when TenantZone.of returns null. refreshTenantContext calls
     * refresh on it.
     */
    private val printZone: TenantPrintZone = TenantPrintZone { TenantZone.of(printStore(), country.value) ?: ZoneId.systemDefault() }
    val receiptRenderer: EscPosReceiptRenderer by lazy {
        // Passing a function reference lets every render read the zone current at that moment.
        EscPosReceiptRenderer(zone = printZone::current)
    }

    internal val printerSettings = PrinterSettingsStore(appContext, "lite_printer")
    /**
     * The raster width is computed on each use from the columns of the configured design's paper
     * size, so a change of paper size applies without rebuilding the painter.
     */
    private val thaiLinePainter: AndroidThaiLinePainter by lazy {
        AndroidThaiLinePainter({ EscPosRaster.dotsFor(EscPos.columnsFor(configuredReceiptDesign().size)) })
    }

    /**
     * Sets providers on the EscPos object, replacing any set before. The lambdas read printer
     * settings and the Thai text mode each time they are invoked. printerSettings is declared
     * above, so it is already initialized when this block runs.
     */
    init {
        EscPos.thaiCodePageProvider = { printerSettings.load().thaiCodePage }
        EscPos.rasterPainterProvider = {
            if (thaiTextMode() == ThaiTextMode.Picture) thaiLinePainter else null
        }
    }

    val scannerService: ScannerService by lazy { SunmiScannerService(appContext) }

    /**
     * These two view models are single shared instances, unlike the new… factories below, which
     * build a fresh one on every call.
     */
    val cashierPinViewModel: CashierPinViewModel by lazy { CashierPinViewModel(this) }
    val settingsViewModel: SettingsViewModel by lazy { SettingsViewModel(this) }
    val appOrderSession: AppOrderSession by lazy { AppOrderSession(appContext) }
    val appOrderReceipts: AppOrderReceiptSource by lazy {
        // The connection is rebuilt from credentials on each request. It is null when the device
        // has no credentials or no store id.
        HttpAppOrderReceipts(http) {
            provisioningStore.credentials()?.let { creds -> creds.storeId?.let { AppOrderReceiptsConnection(creds.baseUrl, creds.token, it) } }
        }
    }

    val liteOrders: LiteFnbOrdersHub by lazy {
        // Every argument is a lambda or helper evaluated later. The connection is null without
        // credentials or a store id. Staff and the cash till id are null while currentTill is a
        // placeholder. The payment session binds the order to the current till id, and the
        // language is read per call.
        LiteFnbOrdersHub(context = appContext, scope = scope, counter = LiteFnbCounter.Qsr, connection = { provisioningStore.credentials()?.let { creds -> creds.storeId?.let { LiteOrdersConnection(it, creds.baseUrl, HttpLiteFnbOrdersApi(creds.baseUrl, creds.token, http, HttpKhaiCounterClient(creds.baseUrl, creds.token, http)), creds.token) } } }, staff = { currentTill.takeUnless { it.isPlaceholder() }?.cashier }, chitPrinter = LiteOrderChitPrinterImpl(this), cashRecorder = LiteOrderCashRecorder(this), cashTillId = { currentTill.takeUnless { it.isPlaceholder() }?.salesTillId }, bindPaymentSession = { orderRequestId -> appOrderSession.bind(orderRequestId, currentTill.salesTillId) }, language = { languageController.language.value.tag }, receiptPrinter = LiteOrderReceiptPrinterImpl(this))
    }

    val posViewModel: PosViewModel by lazy { PosViewModel(this) }
    /**
     * Combines the sales store with a queue-ticket store over the same database.
     */
    val queueOrders: QueueOrders by lazy { QueueOrders(salesStore, QueueTicketStore(db)) }

    /**
     * Takes a held order off the queue: its ticket becomes Void and its queue entry Cancelled.
     */
    fun removeTicketFromStore(ticket: Ticket) = queueOrders.cancel(ticket.ticketId)

    /**
     * Starts as a till built locally with a new id and EMPTY_UUID. The initial value skips the
     * setter, so liteOrders is neither created nor notified at construction. Each later assignment
     * creates liteOrders if needed and marks it open only when the till is not a placeholder, has
     * status Open and has no closed time.
     */
    var currentTill: SalesTill = SalesTill(Uuid7.next(), EMPTY_UUID, no = "1", cashier = "Cashier", status = SalesTillStatus.Open, date = LocalDate.now())
        set(value) { field = value; liteOrders.setTillOpen(!value.isPlaceholder() && value.status == SalesTillStatus.Open && value.closed == null) }

    /**
     * The container is passed for both parameters.
     */
    val liteMenuHost: LiteMenuHost by lazy { LiteMenuHostImpl(this, this) }
    /**
     * Refreshes the catalog only while the device is provisioned and online. The cart-empty check
     * keeps the catalog from being swapped during a sale in progress.
     */
    val foregroundCatalogRefresh: ForegroundCatalogRefresh by lazy { ForegroundCatalogRefresh(scope, { provisioningStore.isProvisioned() && connectivityMonitor.online.value }, { posViewModel.state.value.cart.isEmpty() }, ForegroundCatalogRefresher(this)::refresh) }
    /**
     * The connection is resolved from the saved selection for each print job. The paper-cut bytes
     * are rendered once, when the spooler is created.
     */
    val printerSpooler: PrinterSpooler by lazy { PrinterSpooler(scope, { configuredPrinter() }, receiptRenderer.renderPaperCut()) }
    /**
     * Holds the last kitchen chit failure. printOrderChit sets it on failure and clears it on
     * success, and clearKitchenPrintFailure also clears it.
     */
    val kitchenPrintFailure: MutableStateFlow<KitchenPrintFailure?> = MutableStateFlow(null)

    /**
     * The refresh runs on IO. Only when it returns a result are the flows and print zone
     * republished, on the caller's context.
     */
    suspend fun refreshShopCountryNow() { withContext(Dispatchers.IO) { provisioningStore.refreshMoneySettingsIfAvailable(provisioningClient) }?.let { refreshTenantContext() } }

    /**
     * Copies country and money settings from requestContext into the flows and refreshes the print
     * zone, so renders after this call use the new zone.
     */
    fun refreshTenantContext() {
        _country.value = requestContext.country
        _moneySettings.value = requestContext.moneySettings
        printZone.refresh()
    }

    /**
     * The reset check gets the cart state as a value, while wipe gets a lambda, so the cart is
     * checked again inside the wipe.
     */
    fun resetBlockers(): DeviceResetBlockers = LocalDataWiper.resetBlockers(mirrorDatabase.driver, !posViewModel.state.value.cart.isEmpty())
    fun wipeLocalData(): List<String> = LocalDataWiper.wipe(mirrorDatabase.driver, { !posViewModel.state.value.cart.isEmpty() })
    fun relaunchAfterReset() { relaunchFromScratch(appContext) }

    /**
     * Each roster loader is offered only for a seeded tenant, where it runs on IO when invoked.
     * For any other tenant, null is returned so callers can leave the roster out.
     */
    fun demoSupervisorRoster(): (suspend () -> List<DemoRosterRow>)? = if (isSeededTenant(provisioningStore.tenantStatus())) { { withContext(Dispatchers.IO) { DemoSupervisorRosterLoader(this@AppContainer).load() } } } else null
    fun demoAuthRoster(): (suspend (Boolean) -> List<DemoRosterRow>)? = if (isSeededTenant(provisioningStore.tenantStatus())) { { serviceOnly -> withContext(Dispatchers.IO) { DemoAuthRosterLoader(this@AppContainer, serviceOnly).load() } } } else null
    fun demoRoster(): (suspend () -> List<DemoRosterRow>)? = if (isSeededTenant(provisioningStore.tenantStatus())) { { withContext(Dispatchers.IO) { DemoRosterLoader(this@AppContainer).load() } } } else null
    /**
     * Null without credentials. Otherwise a client writing into the shared employee store.
     */
    fun employeeSyncClient(): EmployeeSyncClient? = provisioningStore.credentials()?.let { EmployeeSyncClient(it.baseUrl, it.token, employeeStore, http) }

    /**
     * False when there is no device id, no device row, no flag, or when the lookup throws. Only a
     * stored true gives true.
     */
    fun allowsPastDayReceiptLookup(): Boolean = runCatching { requestContext.deviceId?.let { posDeviceStore.byId(it)?.allowPastDayReceiptLookup } == true }.getOrDefault(false)
    fun allowsCheckoutWithoutReceipt(): Boolean = runCatching { requestContext.deviceId?.let { posDeviceStore.byId(it)?.allowCheckoutWithoutReceipt } == true }.getOrDefault(false)
    /**
     * Null both for a missing setting and for a failed read.
     */
    fun settingBoolOrNull(key: String): Boolean? = runCatching { settingStore.boolOrNull(key) }.getOrDefault(null)
    fun tenantZone(): ZoneId = printZone.current()
    /**
     * The mode depends on the saved printer selection and on whether this is a Sunmi device.
     */
    fun thaiTextMode(): ThaiTextMode = liteThaiTextMode(printerSettings.load(), SunmiPrinterConnection.isSunmiDevice())
    /**
     * Volatile because the sink may be written and invoked on different threads.
     */
    @Volatile var hardwareScanSink: ((String) -> Unit)? = null
    /**
     * The tenant context is refreshed before seeding. A null seed count, for example with no
     * credentials, is treated as 0 and gives done(0). Only an exception thrown during seeding
     * gives the later() text.
     */
    suspend fun finishSetup(progress: (String) -> Unit): String { refreshTenantContext(); val synced = runCatching { seedFromSetupDatabase(progress) ?: 0 }.getOrNull(); return if (synced != null) setupText.done(synced) else setupText.later() }
    suspend fun setProductPrice(product: Product, selling: BigDecimal): Result<Product> = DishRepository(liteMenuHost).setPrice(product, selling)

    /**
     * Builds a new setup flow on each call that accepts "Qsr" and runs finishSetup once a code is
     * confirmed, passing along its progress callback.
     */
    fun setupViewModel(): SetupCodeViewModel = SetupCodeViewModel(scope, provisioningClient, provisioningStore, AppConfig.defaultServerUrl, setOf("Qsr"), onConfirmed = { _, onProgress -> finishSetup(onProgress) })
    fun newCheckoutViewModel(): CheckoutViewModel = CheckoutViewModel(this)
    fun newTillClosureViewModel(): TillClosureViewModel = TillClosureViewModel(this)
    fun newLockTillViewModel(): LockTillViewModel = LockTillViewModel(this)
    fun newOpenTillViewModel(): OpenTillViewModel = OpenTillViewModel(this)
    fun newReceiptListViewModel(): ReceiptListViewModel = ReceiptListViewModel(this)
    fun newRefundViewModel(receiptId: UUID): RefundViewModel = RefundViewModel(this, receiptId)
    fun newItemModifyViewModel(lineId: UUID): ItemModifyViewModel = ItemModifyViewModel(this, lineId)
    fun newProductOptionsViewModel(productId: UUID, editLineId: UUID? = null): ProductOptionsViewModel = ProductOptionsViewModel(this, productId, editLineId)
    fun newMenuViewModel(): MenuViewModel = MenuViewModel(liteMenuHost)
    fun newDishEditorViewModel(productId: UUID?, prefillBarcode: String?, addToCart: Boolean, scan: Boolean = false): DishEditorViewModel = DishEditorViewModel(liteMenuHost, productId, prefillBarcode, addToCart, scan)
    /**
     * Null without credentials, so callers must handle the offline or unprovisioned case.
     */
    internal fun productWriteClient(): ProductWriteClient? = provisioningStore.credentials()?.let { ProductWriteClient(it.baseUrl, it.token, http) }

    /**
     * Delegates till numbering for a device and day to LiteTillSequence. serverSequence may be
     * null.
     */
    fun <T> openWithSharedTillSequence(deviceId: UUID, date: LocalDate, serverSequence: Int?, create: (Int) -> T, number: (T) -> String): T =
        LiteTillSequence.open(appContext, deviceId, date, serverSequence, create, number)

    /**
     * Does nothing when offline, without credentials, or when the server has no number for this
     * till. The server call runs on the caller's context, and only the local database update
     * switches to IO.
     */
    suspend fun reconcileTillNumber(till: SalesTill) {
        if (!connectivityMonitor.online.value) return
        val creds = provisioningStore.credentials() ?: return
        val server = TillSequenceClient(creds.baseUrl, creds.token, http).numberForTill(till.salesTillId) ?: return
        withContext(Dispatchers.IO) { TillNumberReconciliation.apply(db, mirrorDatabase.driver, till.salesTillId, server) }
    }
    /**
     * The server sequence is keyed by TillNumberGenerator.versionDay of the date. Null offline or
     * without credentials.
     */
    suspend fun nextTillSequence(date: LocalDate, tillId: UUID): Int? {
        if (!connectivityMonitor.online.value) return null
        val creds = provisioningStore.credentials() ?: return null
        return TillSequenceClient(creds.baseUrl, creds.token, http).nextSequence(TillNumberGenerator.versionDay(date), tillId)
    }
    /**
     * Returns Unreachable without credentials. There is no connectivity check here, so offline
     * handling is left to ActiveTillClient.
     */
    suspend fun lookupActiveTill(cashierId: UUID): RemoteActiveTill { val creds = provisioningStore.credentials() ?: return RemoteActiveTill.Unreachable; return ActiveTillClient(creds.baseUrl, creds.token, http).lookup(cashierId) }

    /**
     * The POS view model is reloaded only when seeding returned a count, so a null result leaves
     * the screen as it was.
     */
    suspend fun syncCatalogNow(onProgress: (String) -> Unit): Int? { val n = seedFromSetupDatabase(onProgress); if (n != null) posViewModel.reload(); return n }
    /**
     * Runs on IO. Local tenders are used when present, or when the device is unprovisioned.
     * Otherwise it seeds once and reads again. With no tenders on a provisioned device, the first
     * read is empty, the seed runs, and the second read is returned. Any failure gives an empty
     * list.
     */
    suspend fun availablePaymentTypes(): List<PaymentType> = withContext(Dispatchers.IO) { val local = runCatching { paymentTypeStore.tenders() }.getOrDefault(emptyList()); if (local.isNotEmpty() || !provisioningStore.isProvisioned()) { local } else { runCatching { seedFromSetupDatabase { } }; runCatching { paymentTypeStore.tenders() }.getOrDefault(emptyList()) } }
    /**
     * Trailing slashes are trimmed from the base URL, so a base ending in "/" gives no double
     * slash before the path.
     */
    fun backOfficeProductsUrl(): String? = provisioningStore.credentials()?.let { "${it.baseUrl.trimEnd('/')}/inventories/products" }

    /**
     * Without credentials, the device ids fall back to EMPTY_UUID and the store comes from
     * printStore's fallback. Returns false when no printer is configured.
     */
    suspend fun reprintReceipt(receipt: Receipt): Boolean {
        val creds = provisioningStore.credentials()
        val store = printStore(creds = creds)
        val device = PosDevice(creds?.deviceId ?: EMPTY_UUID, creds?.storeId ?: EMPTY_UUID)
        val bytes = receiptRenderer.renderReceiptReceipt(receipt, null, device, store, configuredReceiptDesign())
        return sendToConfiguredPrinter(bytes)
    }

    /**
     * Finds the server receipt for the order's date, or today when the order has none, matching
     * orderRequestId. Its number and time are used when found, otherwise now. The cashier is named
     * only for a real till, and the design and call number are adapted through LiteOrderReceipt.
     */
    suspend fun printAppOrderReceipt(order: LiteAppOrder, labels: LiteOrderReceipt.Labels): Boolean {
        val request = order.order
        val date = request.date ?: LocalDate.now()
        val appReceipt = appOrderReceipts.receipts(date)?.firstOrNull { it.orderId == request.orderRequestId }
        val receiptNo = appReceipt?.receiptNo
        val creds = provisioningStore.credentials()
        val receipt = LiteOrderReceipt.receipt(request, receiptNo, labels, currentTill.takeUnless { it.isPlaceholder() }?.cashier, appReceipt?.at ?: OffsetDateTime.now())
        val bytes = receiptRenderer.renderReceiptReceipt(receipt, null, PosDevice(creds?.deviceId ?: EMPTY_UUID, creds?.storeId ?: EMPTY_UUID), printStore(creds = creds), LiteOrderReceipt.design(configuredReceiptDesign()), callNo = LiteOrderReceipt.callNo(request, receiptNo))
        return sendToConfiguredPrinter(bytes)
    }

    /**
     * Same credential fallbacks as reprintReceipt, rendered as a ticket receipt.
     */
    suspend fun printTicketReceipt(ticket: Ticket): Boolean {
        val creds = provisioningStore.credentials()
        val store = printStore(creds = creds)
        val device = PosDevice(creds?.deviceId ?: EMPTY_UUID, creds?.storeId ?: EMPTY_UUID)
        val bytes = receiptRenderer.renderTicketReceipt(ticket, null, device, store, configuredReceiptDesign())
        return sendToConfiguredPrinter(bytes)
    }

    suspend fun printReturnedReceipt(returnedReceipt: ReturnedReceipt): Boolean {
        val creds = provisioningStore.credentials()
        val store = printStore(creds = creds)
        val device = PosDevice(creds?.deviceId ?: EMPTY_UUID, creds?.storeId ?: EMPTY_UUID)
        val bytes = receiptRenderer.renderReturnedReceipt(returnedReceipt, device, store, configuredReceiptDesign())
        return sendToConfiguredPrinter(bytes)
    }

    /**
     * Prefers the store and device carried in the summary. Otherwise it builds them from
     * credentials, falling back to the till's own store and device ids, and passes the till number
     * in both number slots.
     */
    suspend fun printTillClosureSummary(summary: TillClosureSummary): Boolean {
        val creds = provisioningStore.credentials()
        val store = summary.store ?: printStore(fallbackStoreId = summary.till.storeId, creds = creds)
        val device = summary.device ?: PosDevice(creds?.deviceId ?: summary.till.deviceId, creds?.storeId ?: summary.till.storeId, summary.till.no, summary.till.no)
        val bytes = receiptRenderer.renderTillClosureSummary(summary, device, store, configuredReceiptDesign())
        return sendToConfiguredPrinter(bytes)
    }

    fun printerSelection(): PrinterSelection = printerSettings.load()
    fun savePrinterSelection(selection: PrinterSelection) { printerSettings.save(selection) }
    fun availableReceiptDesigns(): List<ReceiptDesign> = printerSettings.loadReceiptDesigns()
    /**
     * Credentials default to a fresh read on each call. fallbackStoreId is EMPTY_UUID unless a
     * caller supplies one, as printTillClosureSummary does.
     */
    fun printStore(fallbackStoreId: UUID = EMPTY_UUID, creds: DeviceCredentials? = provisioningStore.credentials()): Store = resolvePrintStore(creds, storeInfoStore::byId, fallbackStoreId)
    /**
     * Picks the design from the saved selection and the stored designs, taking a Sunmi device and
     * the handheld paper size into account.
     */
    fun configuredReceiptDesign(): ReceiptDesign = resolveReceiptDesign(printerSettings.load(), printerSettings.loadReceiptDesigns(), SunmiPrinterConnection.isSunmiDevice(), HANDHELD_RECEIPT_PAPER_SIZE)

    fun bondedBluetoothPrinters(): List<BondedBluetoothPrinter> = BluetoothPrinterConnection.bondedPrinters(appContext)
    /**
     * BLUETOOTH_CONNECT is a runtime permission only from Android 12 (S). Earlier versions report
     * it as held.
     */
    fun hasBluetoothConnectPermission(): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true
        return appContext.checkSelfPermission("android.permission.BLUETOOTH_CONNECT") == PackageManager.PERMISSION_GRANTED
    }

    suspend fun printThaiCodePageProbe(): Boolean = sendToConfiguredPrinter(EscPosThaiCodePageProbe.render(EscPos.columnsFor(configuredReceiptDesign().size)))
    suspend fun testConfiguredPrinter(): Boolean {
        val design = configuredReceiptDesign()
        // The size label drops a "Thermal" prefix and adds "mm". If the size were named Thermal58,
        // the label would be 58mm. A name without the prefix is shown unchanged.
        val bytes = EscPosPrinterTestSlip.render(design.name, design.size.name.removePrefix("Thermal").let { if (it == design.size.name) design.size.name else "${it}mm" }, EscPos.columnsFor(design.size))
        return sendToConfiguredPrinter(bytes)
    }
    suspend fun printOnConfiguredPrinter(data: ByteArray): Boolean = sendToConfiguredPrinter(data)

    /**
     * Returns false when no printer is configured. Otherwise it returns true only when the spooler
     * reports Printed, so every other outcome counts as a failure.
     */
    private suspend fun sendToConfiguredPrinter(data: ByteArray): Boolean {
        val target = receiptPrinterTarget() ?: return false
        return printerSpooler.print(target, listOf(data)) is PrintOutcome.Printed
    }

    /**
     * Builds a new connection from the current selection on each call. The spooler calls this for
     * every job, so a changed setting applies to the next print.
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

    /**
     * Null when there are no credentials or no device id. Otherwise the seeder runs on IO and its
     * result is passed through.
     */
    suspend fun seedFromSetupDatabase(onProgress: (String) -> Unit): Int? {
        val creds = provisioningStore.credentials() ?: return null
        val device = creds.deviceId ?: return null
        return withContext(Dispatchers.IO) { SetupDatabaseSeeder(creds, this@AppContainer, onProgress, device).seed() }
    }

    /**
     * The coordinators are rebuilt from fresh credentials on every drain. A missing device id
     * becomes EMPTY_UUID.
     */
    private fun saleDrainCoordinator(): SaleDrainCoordinator? {
        val creds = provisioningStore.credentials() ?: return null
        val transport = OkHttpDrainTransport(creds.baseUrl, creds.token, http)
        return SaleDrainCoordinator(outbox, salesStore, tillStore, returnedReceiptStore, transport, requestContext.deviceId ?: EMPTY_UUID)
    }
    private fun cashMovementDrainCoordinator(): CashMovementDrainCoordinator? {
        val creds = provisioningStore.credentials() ?: return null
        val transport = OkHttpDrainTransport(creds.baseUrl, creds.token, http)
        return CashMovementDrainCoordinator(outbox, cashMovementStore, transport, requestContext.deviceId ?: EMPTY_UUID)
    }
    private fun cashPhotoUploader(): CashPhotoUploader? { val creds = provisioningStore.credentials() ?: return null; return CashPhotoUploader(creds.baseUrl, creds.token, cashMovementStore, http) }
    /**
     * Saved designs are replaced only when the pull returns a list, so a null response keeps the
     * stored designs.
     */
    private fun refreshReceiptDesigns() { val creds = provisioningStore.credentials() ?: return; ReceiptDesignPullClient(creds.baseUrl, creds.token, http).designs()?.let { printerSettings.saveReceiptDesigns(it) } }

    /**
     * Fire-and-forget on IO, in the order sales, cash movements, photos. Each step has its own
     * runCatching, so one failing step does not stop the rest.
     */
    fun triggerDrain() { scope.launch(Dispatchers.IO) { runCatching { saleDrainCoordinator()?.drainAll(drainedAt = OffsetDateTime.now().toString()) }; runCatching { cashMovementDrainCoordinator()?.drainAll(drainedAt = OffsetDateTime.now().toString()) }; runCatching { cashPhotoUploader()?.uploadPending() } } }
    /**
     * Runs on the caller's context. It refreshes receipt designs first and returns true when
     * neither drain threw. That includes the no-credentials case, where both return null. The
     * photo upload outcome is ignored.
     */
    suspend fun drainNow(): Boolean { runCatching { refreshReceiptDesigns() }; val saleRan = runCatching { saleDrainCoordinator()?.drainAll(drainedAt = OffsetDateTime.now().toString()) }.isSuccess; val cashRan = runCatching { cashMovementDrainCoordinator()?.drainAll(drainedAt = OffsetDateTime.now().toString()) }.isSuccess; runCatching { cashPhotoUploader()?.uploadPending() }; return saleRan && cashRan }
    /**
     * Unlike the other two steps, a sale drain exception propagates to the caller and skips the
     * cash and photo steps.
     */
    suspend fun sendQueuedNow() { saleDrainCoordinator()?.drainAll(drainedAt = OffsetDateTime.now().toString()); runCatching { cashMovementDrainCoordinator()?.drainAll(drainedAt = OffsetDateTime.now().toString()) }; runCatching { cashPhotoUploader()?.uploadPending() } }

    /**
     * Returns null when no printer is selected. Otherwise it builds the target type, address and
     * column count from the configured design, and the built-in Sunmi printer needs no address.
     */
    fun receiptPrinterTarget(): PrinterTargetRef? {
        val selection = printerSettings.load()
        val columns = EscPos.columnsFor(configuredReceiptDesign().size)
        return when (resolvePrinterTarget(selection, SunmiPrinterConnection.isSunmiDevice())) {
            PrinterTarget.Sunmi -> PrinterTargetRef(PrinterConnectionType.BuiltIn, columns = columns)
            PrinterTarget.Bluetooth -> PrinterTargetRef(PrinterConnectionType.Bluetooth, selection.bluetoothAddress, columns)
            PrinterTarget.Network -> PrinterTargetRef(PrinterConnectionType.Network, selection.networkAddress, columns)
            PrinterTarget.None -> null
        }
    }

    /**
     * Runs on IO. A missing printer becomes the error "No printer selected", and any failure is
     * recorded with the ticket's call number, or an empty string, for the UI.
     */
    fun printOrderChit(ticket: Ticket) {
        scope.launch(Dispatchers.IO) {
            runCatching { if (!printOrderChitNow(ticket)) error("No printer selected") }
                .onSuccess { kitchenPrintFailure.value = null }
                .onFailure { kitchenPrintFailure.value = KitchenPrintFailure(ticket.callNo.orEmpty(), it.message.orEmpty()) }
        }
    }

    /**
     * Uses a new renderer with the current language and the print store's trimmed name as the
     * header strip. A Failed outcome throws with its reason, while any other outcome counts as
     * printed. Returns false only when no target exists.
     */
    internal suspend fun printOrderChitNow(ticket: Ticket): Boolean {
        val target = receiptPrinterTarget() ?: return false
        val order = LiteOrderChit.qsrKitchenOrder(ticket)
        val renderer = EscPosReceiptRenderer(languageController.language.value.tag)
        val strip = printStore().name.trim()
        val bytes = listOf(renderer.renderKitchenOrder(order, strip, target.columns))
        val outcome = printerSpooler.print(target, bytes)
        if (outcome is PrintOutcome.Failed) error(outcome.reason)
        return true
    }

    fun clearKitchenPrintFailure() { kitchenPrintFailure.value = null }
}
