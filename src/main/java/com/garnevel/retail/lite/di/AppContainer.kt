/*
 * Builds and holds the app's shared objects: one OkHttp client, one coroutine scope on the main
 * thread, the secure credential store and the local database. Most stores, clients and view-models
 * are created lazily on first use and then shared. Server clients are mostly built per call from
 * the stored credentials, so server work returns null, an unreachable result or a failure until
 * the device is provisioned. Each print resolves the saved printer selection and receipt design
 * again, opens a fresh connection and closes it afterwards. Tenant country and money settings live
 * in state flows that feed the receipt time zone, and queued sales, till events and refunds leave
 * the outbox through a drain coordinator built on demand.
 */
package com.garnevel.retail.lite.di

import android.Manifest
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
import com.garnevel.core.data.TaxStore
import com.garnevel.core.data.TillNumberReconciliation
import com.garnevel.core.data.TillStore
import com.garnevel.core.data.TillWriter
import com.garnevel.core.data.VarianceStore
import com.garnevel.core.data.db.GarneVelDatabase
import com.garnevel.core.fnbui.HttpKhaiCounterClient
import com.garnevel.core.hardware.BluetoothPrinterConnection
import com.garnevel.core.hardware.BondedBluetoothPrinter
import com.garnevel.core.hardware.NoOpPrinterConnection
import com.garnevel.core.hardware.PrinterConnection
import com.garnevel.core.hardware.ScannerService
import com.garnevel.core.hardware.SunmiPrinterConnection
import com.garnevel.core.hardware.SunmiScannerService
import com.garnevel.core.hardware.TcpPrinterConnection
import com.garnevel.core.hardware.AndroidThaiLinePainter
import com.garnevel.core.i18n.LanguageController
import com.garnevel.core.khaimedia.CounterMediaSession
import com.garnevel.core.litehost.LiteModes
import com.garnevel.core.litehost.LiteSetupText
import com.garnevel.core.litehost.LiteTillSequence
import com.garnevel.core.litemenu.DishEditorViewModel
import com.garnevel.core.litemenu.LiteMenuHost
import com.garnevel.core.litemenu.MenuViewModel
import com.garnevel.core.model.DemoRosterRow
import com.garnevel.core.model.DeviceResetBlockers
import com.garnevel.core.model.EMPTY_UUID
import com.garnevel.core.model.OrderRequest
import com.garnevel.core.model.OrganizationMoneySettings
import com.garnevel.core.model.PaymentType
import com.garnevel.core.model.PosDevice
import com.garnevel.core.model.Product
import com.garnevel.core.model.Receipt
import com.garnevel.core.model.ReceiptDesign
import com.garnevel.core.model.ReturnedReceipt
import com.garnevel.core.model.SalesTill
import com.garnevel.core.model.SalesTillStatus
import com.garnevel.core.model.ServerKnownScan
import com.garnevel.core.model.Store
import com.garnevel.core.model.TenantPrintZone
import com.garnevel.core.model.TenantZone
import com.garnevel.core.model.ThaiTextMode
import com.garnevel.core.model.TillClosureSummary
import com.garnevel.core.model.Uuid7
import com.garnevel.core.model.isPlaceholder
import com.garnevel.core.posui.counter.UnknownScanGate
import com.garnevel.core.posui.counter.notice
import com.garnevel.core.posui.net.ConnectivityMonitor
import com.garnevel.core.posui.printing.PrinterSelection
import com.garnevel.core.posui.printing.PrinterSettingsStore
import com.garnevel.core.posui.printing.PrinterTarget
import com.garnevel.core.posui.printing.liteThaiTextMode
import com.garnevel.core.posui.printing.resolvePrintStore
import com.garnevel.core.posui.printing.resolvePrinterTarget
import com.garnevel.core.posui.printing.resolveReceiptDesign
import com.garnevel.core.posui.printing.HANDHELD_RECEIPT_PAPER_SIZE
import com.garnevel.core.posui.receipts.AppOrderReceiptSource
import com.garnevel.core.posui.receipts.AppOrderReceiptsConnection
import com.garnevel.core.posui.receipts.HttpAppOrderReceipts
import com.garnevel.core.posui.settings.ForegroundCatalogRefresh
import com.garnevel.core.posui.zoom.ZoomController
import com.garnevel.core.provisioning.DeviceCredentials
import com.garnevel.core.provisioning.ProvisioningClient
import com.garnevel.core.provisioning.ProvisioningStore
import com.garnevel.core.provisioning.RequestContext
import com.garnevel.core.provisioning.isDemoSignInAllowed
import com.garnevel.core.refundapproval.RefundApprovalFlow
import com.garnevel.core.refundapproval.RefundRequestClient
import com.garnevel.core.refundapproval.SharedPrefsPaidRefundApprovals
import com.garnevel.core.setupui.SetupCodeViewModel
import com.garnevel.core.sync.ActiveTillClient
import com.garnevel.core.sync.EmployeeSyncClient
import com.garnevel.core.sync.OkHttpDrainTransport
import com.garnevel.core.sync.ReceiptDesignPullClient
import com.garnevel.core.sync.SaleDrainCoordinator
import com.garnevel.core.sync.TillSequenceClient
import com.garnevel.feature.checkout.SaleBuilder
import com.garnevel.feature.checkout.TillNumberGenerator
import com.garnevel.feature.onlineorders.OnlineOrdersClient
import com.garnevel.feature.pricing.ProductPriceResolver
import com.garnevel.feature.printing.EscPos
import com.garnevel.feature.printing.EscPosPrinterTestSlip
import com.garnevel.feature.printing.EscPosRaster
import com.garnevel.feature.printing.EscPosReceiptRenderer
import com.garnevel.feature.printing.EscPosThaiCodePageProbe
import com.garnevel.retail.lite.AppConfig
import com.garnevel.retail.lite.apporders.AppOrderClients
import com.garnevel.retail.lite.apporders.AppOrderOutbox
import com.garnevel.retail.lite.apporders.AppOrdersHub
import com.garnevel.retail.lite.apporders.LiteAppOrdersClient
import com.garnevel.retail.lite.apporders.SharedPrefsOutboxStorage
import com.garnevel.retail.lite.data.AndroidSecureStore
import com.garnevel.retail.lite.data.createDatabase
import com.garnevel.retail.lite.host.InMemorySecureStore
import com.garnevel.retail.lite.host.LiteRouter
import com.garnevel.retail.lite.net.ProductWriteClient
import com.garnevel.retail.lite.ui.cashier.CashierPinViewModel
import com.garnevel.retail.lite.ui.checkout.CheckoutViewModel
import com.garnevel.retail.lite.ui.itemmodify.ItemModifyViewModel
import com.garnevel.retail.lite.ui.options.ProductOptionsViewModel
import com.garnevel.retail.lite.ui.pos.PosViewModel
import com.garnevel.retail.lite.ui.receipts.ReceiptListViewModel
import com.garnevel.retail.lite.ui.refund.RefundViewModel
import com.garnevel.retail.lite.ui.settings.SettingsViewModel
import com.garnevel.retail.lite.ui.till.LockTillViewModel
import com.garnevel.retail.lite.ui.till.OpenTillViewModel
import com.garnevel.retail.lite.ui.till.TillClosureViewModel
import java.math.BigDecimal
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.util.UUID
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

/**
 * Lite's hand-rolled composition root: stores, server clients, printers and view-models
 * shared by the app.
 */
class AppContainer(context: Context) {

    /**
     * Lazy, so the application context declared below is already assigned when the text is first
     * built.
     */
    internal val setupText by lazy { LiteSetupText(appContext, false) }

    /**
     * The application context is kept rather than the given one, so the container, which outlives
     * screens, holds no shorter-lived context.
     */
    internal val appContext = context.applicationContext
    /**
     * SupervisorJob keeps one failing child, such as a background drain, from cancelling the other
     * coroutines. Main.immediate runs launched work at once when the caller is already on the main
     * thread.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * One client is shared by every server client below, so they all share its connection pool and
     * threads.
     */
    internal val http = OkHttpClient()

    /**
     * This store backs both the provisioning store and the request context, so credentials written
     * through one are read by the other.
     */
    private val secureStore = AndroidSecureStore(appContext)
    val provisioningStore = ProvisioningStore(secureStore)
    val requestContext = RequestContext(secureStore)
    val provisioningClient = ProvisioningClient(http)
    val zoomController by lazy { ZoomController(appContext, "garnevel.lite.display") }
    /**
     * The provisioned language is applied once, when the controller is first used.
     */
    val languageController by lazy {
        LanguageController(appContext, "garnevel.lite.prefs").also { controller ->
            controller.applyProvisionedLanguage(provisioningStore.language())
        }
    }

    // Tenant country and money settings as observable state.
    private val _country = MutableStateFlow(requestContext.country)
    /**
     * Read-only views for observers; only this container writes the backing flows.
     */
    val country: StateFlow<String?> = _country.asStateFlow()
    private val _moneySettings = MutableStateFlow(requestContext.moneySettings)
    val moneySettings: StateFlow<OrganizationMoneySettings> = _moneySettings.asStateFlow()
    /**
     * Runs once at construction on the IO dispatcher. When the refresh yields nothing, the flows
     * keep the values read from the request context when they were created.
     */
    private val moneySettingsBootstrap: Job = scope.launch(Dispatchers.IO) {
        val result = provisioningStore.refreshMoneySettingsIfAvailable(provisioningClient)
            ?: return@launch
        // Country is re-read from the request context after the refresh, while money settings are
        // taken straight from the refresh result.
        _country.value = requestContext.country
        _moneySettings.value = result.moneySettings
    }

    /** Re-reads country and money settings from the request context and refreshes the print zone. */
    fun refreshTenantContext() {
        _country.value = requestContext.country
        _moneySettings.value = requestContext.moneySettings
        // The print zone depends on the country, so it is recomputed after the country changes.
        printZone.refresh()
    }

    suspend fun refreshShopCountryNow() {
        // The refresh runs off the main thread. A null result returns early and leaves the flows
        // and the print zone unchanged.
        withContext(Dispatchers.IO) { provisioningStore.refreshMoneySettingsIfAvailable(provisioningClient) }
            ?: return
        refreshTenantContext()
    }

    /** In-app update check and install. */
    val updateController by lazy {
        // Built on first access. The checker reads the update manifest from the configured
        // address, and downloads are kept in the cache directory.
        UpdateController(
            scope = scope,
            checker = UpdateChecker(http, AppConfig.manifestUrl),
            downloader = UpdateDownloader(http),
            installer = PackageInstallerApkInstaller(appContext),
            installedVersionCode = 217686189,
            downloadDir = appContext.cacheDir,
            reminderStore = SharedPreferencesUpdateReminderStore(appContext),
            distribution = AppConfig.distribution,
        )
    }

    // ── Offline mirror + outbox ──
    private val mirrorDatabase: MirrorDatabase by lazy { createDatabase(appContext) }
    /**
     * First access opens or creates the local database, so every store below shares the same
     * database instance.
     */
    private val db: GarneVelDatabase by lazy { mirrorDatabase.database }
    val productStore by lazy { ProductStore(db) }
    val outbox by lazy { MessageOutbox(db) }

    /** What blocks a device reset right now (e.g. a cart in progress). */
    fun resetBlockers(): DeviceResetBlockers =
        LocalDataWiper.resetBlockers(mirrorDatabase.driver, posViewModel.state.value.cart.isNotEmpty())

    /**
     * The cart check is passed as a lambda, so the wiper evaluates it when it needs it, rather
     * than once up front as resetBlockers does. Both methods read posViewModel and so create it if
     * it does not exist yet.
     */
    fun wipeLocalData(): List<String> =
        LocalDataWiper.wipe(mirrorDatabase.driver) { posViewModel.state.value.cart.isNotEmpty() }

    fun relaunchAfterReset() {
        // Restarts the app from scratch after a wipe, so no screen keeps state from the removed
        // data.
        relaunchFromScratch(appContext)
    }

    // ── Sales: local stores and writers ──
    val salesStore by lazy { SalesStore(db) }
    val pricingStore by lazy { PricingStore(db) }
    val customerStore by lazy { CustomerStore(db) }
    val employeeStore by lazy { EmployeeStore(db) }
    // Refund approval: the request client is resolved per call, and the refund-request setting decides the mode.
    val refundApproval: RefundApprovalFlow by lazy {
        RefundApprovalFlow(
            AppContainerRefundClientFunction(this),
            AppContainerRefundModeFunction(this),
            SharedPrefsPaidRefundApprovals(context),
        )
    }
    /**
     * Like the stores above, each one wraps the shared database and is created on first use.
     */
    val tillStore by lazy { TillStore(db) }
    val cashMovementStore by lazy { CashMovementStore(db) }
    val returnedReceiptStore by lazy { ReturnedReceiptStore(db) }
    val varianceStore by lazy { VarianceStore(db) }
    val addOnStore by lazy { AddOnStore(db) }
    val paymentTypeStore by lazy { PaymentTypeStore(db) }
    val taxStore by lazy { TaxStore(db) }
    val parkedTicketStore by lazy { ParkedTicketStore(db) }
    val connectivityMonitor by lazy { ConnectivityMonitor(appContext) }
    /**
     * The online check and the notice are lambdas, so each scan reads the current connectivity
     * rather than a value captured here.
     */
    val unknownScanGate by lazy {
        UnknownScanGate(
            scope,
            { connectivityMonitor.online.value },
            ServerKnownScanLookup(this)::invoke,
            { scan: ServerKnownScan -> scan.notice(appContext) },
        )
    }

    /**
     * Charged sales are saved through the sales store and queued in the same outbox that the drain
     * coordinator later sends.
     */
    val chargedSaleWriter by lazy { ChargedSaleWriter(salesStore, outbox) }

    val pricingDataSource by lazy { SqlitePricingDataSource(pricingStore, customerStore) }

    val priceResolver by lazy {
        // Prices are resolved against the current time on each call, so time-limited prices change
        // without rebuilding the resolver.
        ProductPriceResolver(dataSource = pricingDataSource, now = { OffsetDateTime.now() })
    }

    /**
     * Each new sale gets a fresh time-ordered id and the current time.
     */
    val saleBuilder by lazy { SaleBuilder(newId = { Uuid7.next() }, now = { OffsetDateTime.now() }) }

    /** Till events, queued to the outbox. */
    val tillWriter by lazy { TillWriter(tillStore, outbox, newId = { Uuid7.next() }) }

    /** Returned receipts, queued to the outbox. */
    val refundWriter by lazy { RefundWriter(returnedReceiptStore, outbox, salesStore, newId = { Uuid7.next() }) }

    val posDeviceStore by lazy { PosDeviceStore(db) }

    /** Whether this device may look up receipts from past days; false when unknown. */
    fun allowsPastDayReceiptLookup(): Boolean = runCatching {
        // A null device id, an unknown device or any exception in the lookup all give null, which
        // is not equal to true, so the result is false.
        requestContext.deviceId?.let { posDeviceStore.byId(it) }?.allowPastDayReceiptLookup
    }.getOrNull() == true

    val storeInfoStore by lazy { StoreInfoStore(db) }

    val settingStore by lazy { SettingStore(db) }

    /** Imports the setup database into the local stores. */
    internal val setupDatabaseImporter by lazy {
        // Every store handed in shares the same database, so the import writes into the tables the
        // running app reads.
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
            taxStore = taxStore,
        )
    }

    /** Time zone for printed receipts, from the print store and the tenant country. */
    private val printZone = TenantPrintZone { TenantZone.of(printStore(), country.value) ?: ZoneId.systemDefault() }

    /**
     * Reads the zone through printZone, which refreshTenantContext recomputes.
     */
    fun tenantZone(): ZoneId = printZone.current()

    val receiptRenderer by lazy {
        // The renderer asks printZone for the zone, so receipts follow the tenant zone rather than
        // a value fixed at construction.
        EscPosReceiptRenderer(zone = AppContainerReceiptZoneFunction(printZone))
    }
    /**
     * Printer choice, Thai code page and pulled receipt designs are all kept under this one
     * preferences name.
     */
    internal val printerSettings = PrinterSettingsStore(appContext, "retail_printer")
    private val thaiLinePainter by lazy {
        // The width is computed on each call: the configured design's paper size gives a column
        // count, which EscPosRaster turns into a width in dots. A design change therefore applies
        // on the next print.
        AndroidThaiLinePainter(maxWidthDots = { EscPosRaster.dotsFor(EscPos.columnsFor(configuredReceiptDesign().size)) })
    }

    init {
        // These providers are global hooks on EscPos. They read the saved settings each time they
        // are called, so a changed printer selection takes effect without a restart. The painter
        // itself is built only on the first picture-mode print.
        EscPos.thaiCodePageProvider = { printerSettings.load().thaiCodePage }
        // Thai text is rasterised only when the saved printer is set to picture mode.
        EscPos.rasterPainterProvider = {
            if (thaiTextMode() == ThaiTextMode.Picture) thaiLinePainter else null
        }
    }

    val scannerService: ScannerService by lazy { SunmiScannerService(appContext) }

    /** Cashier PIN lock. Owned here so it outlives screens. */
    val cashierPinViewModel by lazy { CashierPinViewModel(this) }

    /** Settings host. Owned here so it outlives screens. */
    val settingsViewModel by lazy { SettingsViewModel(this) }

    /** The POS screen's view-model, shared across screens. */
    val posViewModel: PosViewModel by lazy { PosViewModel(this) }

    /** Receives barcodes from the hardware scanner. */
    @Volatile
    var hardwareScanSink: ((String) -> Unit)? = null

    /** The till the current sales belong to; a placeholder until a real till is opened. */
    var currentTill: SalesTill = SalesTill(
        Uuid7.next(),
        EMPTY_UUID,
        no = "1",
        cashier = "Cashier",
        status = SalesTillStatus.Open,
        date = LocalDate.now(),
    )
        set(value) {
            // Kotlin runs this setter only on later assignments, not for the placeholder
            // initializer, so building the container does not start app orders.
            field = value
            // An opened real till starts taking app orders.
            if (!value.isPlaceholder() && value.status == SalesTillStatus.Open) {
                // Reading appOrders here creates the hub when the first real till is opened.
                appOrders.onTillOpened(value.salesTillId)
            }
        }

    // ── App orders: outbox + the counter hub that shows them ──
    val appOrders: AppOrdersHub by lazy {
        // The outbox persists in shared preferences, so queued app orders survive a restart.
        val outbox = AppOrderOutbox(SharedPrefsOutboxStorage(appContext))
        // The cashier is passed as a lambda, so the hub reads whichever till is current when it
        // needs the name.
        AppOrdersHub(
            appContext,
            scope,
            AppContainerAppOrderClientsFunction(this),
            { currentTill.cashier },
            outbox,
        )
    }

    /** Clients for app orders, or null when not provisioned or no store is known. */
    internal fun appOrderClients(): AppOrderClients? {
        val creds = provisioningStore.credentials() ?: return null
        // The store id from the credentials wins. The request context is only a fallback, and with
        // neither there are no clients.
        val storeId = creds.storeId ?: requestContext.storeId ?: return null
        // All clients share the same base URL, token and HTTP client. They are built fresh on each
        // call, so they follow the latest credentials.
        return AppOrderClients(
            storeId = storeId,
            lite = LiteAppOrdersClient(creds.baseUrl, creds.token, http),
            orders = OnlineOrdersClient(creds.baseUrl, creds.token, http),
            khai = HttpKhaiCounterClient(creds.baseUrl, creds.token, http),
            media = appOrderMedia.api(creds.baseUrl, creds.token, storeId.toString()),
        )
    }

    /** App-order receipts for the provisioned store; no connection when not provisioned. */
    val appOrderReceipts: AppOrderReceiptSource by lazy {
        HttpAppOrderReceipts(http) {
            // The connection is resolved each time the source asks, with the same store id
            // fallback as appOrderClients. Without credentials or a store id it is null.
            provisioningStore.credentials()?.let { creds ->
                (creds.storeId ?: requestContext.storeId)?.let { AppOrderReceiptsConnection(creds.baseUrl, creds.token, it) }
            }
        }
    }
    /**
     * One media session is reused by every appOrderClients call.
     */
    private val appOrderMedia by lazy { CounterMediaSession(http) }
    /**
     * Shared by every menu and dish editor view-model created below.
     */
    val liteMenuHost: LiteMenuHost by lazy { AppContainerLiteMenuHost(this, this) }

    /** Refreshes the catalog in the foreground (see [ForegroundCatalogRefresh]). */
    val foregroundCatalogRefresh by lazy {
        // The gate lambdas check, each time they are called, that the device is provisioned,
        // online and has an empty cart.
        ForegroundCatalogRefresh(
            scope,
            { provisioningStore.isProvisioned() && connectivityMonitor.online.value },
            { posViewModel.state.value.cart.isEmpty() },
            AppContainerForegroundCatalogRefresh(this),
        )
    }

    /**
     * Unlike the shared view-models above, each call builds a new instance, so screen state is not
     * kept between visits.
     */
    fun newCheckoutViewModel(): CheckoutViewModel = CheckoutViewModel(this)

    /**
     * Same checkout view-model, given the app order to charge.
     */
    fun newAppOrderCheckoutViewModel(order: OrderRequest): CheckoutViewModel = CheckoutViewModel(this, order)

    fun newTillClosureViewModel(): TillClosureViewModel = TillClosureViewModel(this)

    fun newLockTillViewModel(): LockTillViewModel = LockTillViewModel(this)

    fun newOpenTillViewModel(): OpenTillViewModel = OpenTillViewModel(this)

    fun newReceiptListViewModel(): ReceiptListViewModel = ReceiptListViewModel(this)

    fun newRefundViewModel(receiptId: UUID): RefundViewModel = RefundViewModel(this, receiptId)

    fun newItemModifyViewModel(lineId: UUID): ItemModifyViewModel = ItemModifyViewModel(this, lineId)

    fun newProductOptionsViewModel(productId: UUID, editLineId: UUID? = null): ProductOptionsViewModel =
        ProductOptionsViewModel(this, productId, editLineId)

    fun newMenuViewModel(): MenuViewModel = MenuViewModel(liteMenuHost)

    fun newDishEditorViewModel(
        productId: UUID?,
        prefillBarcode: String?,
        addToCart: Boolean,
        scan: Boolean = false,
    ): DishEditorViewModel = DishEditorViewModel(liteMenuHost, productId, prefillBarcode, addToCart, scan)

    /** Resolves the saved printer selection to a fresh connection. */
    private fun configuredPrinter(): PrinterConnection {
        val selection = printerSettings.load()
        // The target depends on the saved selection and on whether this is a Sunmi device. Each
        // call builds a new connection, which the caller must close.
        return when (resolvePrinterTarget(selection, SunmiPrinterConnection.isSunmiDevice())) {
            PrinterTarget.Sunmi -> SunmiPrinterConnection(appContext)
            PrinterTarget.Bluetooth -> BluetoothPrinterConnection(appContext, selection.bluetoothAddress)
            PrinterTarget.Network -> TcpPrinterConnection(selection.networkAddress)
            // None still yields a connection object, so callers need no null check.
            PrinterTarget.None -> NoOpPrinterConnection()
        }
    }

    /**
     * Reads the saved selection fresh on each call.
     */
    fun printerSelection(): PrinterSelection = printerSettings.load()

    /**
     * The next print uses the saved selection, because every print resolves it again.
     */
    fun savePrinterSelection(selection: PrinterSelection) {
        printerSettings.save(selection)
    }

    /** Receipt designs pulled from the back office. */
    fun availableReceiptDesigns(): List<ReceiptDesign> = printerSettings.loadReceiptDesigns()
    /**
     * Resolved on each call from the saved selection, the pulled designs and the device type, with
     * the handheld paper size as an input.
     */
    fun configuredReceiptDesign(): ReceiptDesign =
        resolveReceiptDesign(
            selection = printerSettings.load(),
            availableDesigns = printerSettings.loadReceiptDesigns(),
            isSunmiDevice = SunmiPrinterConnection.isSunmiDevice(),
            handheldPaperSize = HANDHELD_RECEIPT_PAPER_SIZE,
        )
    /** How Thai text is printed for the saved printer. */
    fun thaiTextMode(): ThaiTextMode = liteThaiTextMode(printerSettings.load(), SunmiPrinterConnection.isSunmiDevice())
    /** Paired Bluetooth printers selectable in Settings. */
    fun bondedBluetoothPrinters(): List<BondedBluetoothPrinter> =
        BluetoothPrinterConnection.bondedPrinters(appContext)
    /**
     * BLUETOOTH_CONNECT is a runtime permission only from Android 12 (API level S). Older versions
     * need no grant, so they return true at once.
     */
    fun hasBluetoothConnectPermission(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            appContext.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) ==
            PackageManager.PERMISSION_GRANTED
    /** Prints a Thai code page probe on the configured printer. */
    suspend fun printThaiCodePageProbe(): Boolean = sendToConfiguredPrinter(
        EscPosThaiCodePageProbe.render(EscPos.columnsFor(configuredReceiptDesign().size)),
    )

    /** Prints a test slip naming the configured design and paper size. */
    suspend fun testConfiguredPrinter(): Boolean {
        val design = configuredReceiptDesign()
        val columns = EscPos.columnsFor(design.size)
        // The size name with a leading "Thermal" removed becomes the paper text, so a name such as
        // Thermal80 gives "80mm". With no such prefix, removePrefix returns the same string,
        // takeUnless turns it into null, and the plain name is printed.
        val paper = design.size.name.removePrefix("Thermal").takeUnless { it == design.size.name }
            ?.let { "${it}mm" } ?: design.size.name
        return sendToConfiguredPrinter(
            EscPosPrinterTestSlip.render(design.name, paper, columns),
        )
    }

    /**
     * Entry point for bytes already rendered as ESC/POS.
     */
    suspend fun printOnConfiguredPrinter(data: ByteArray): Boolean = sendToConfiguredPrinter(data)

    /** Fresh connection per print; every return closes it. */
    private suspend fun sendToConfiguredPrinter(data: ByteArray): Boolean {
        val printer = configuredPrinter()
        return try {
            // The early return false still runs the finally block, so an unavailable printer is
            // closed too. An exception from send also closes the printer and then reaches the
            // caller.
            if (!printer.isAvailable()) return false
            printer.send(data)
            true
        } finally {
            printer.close()
        }
    }

    suspend fun reprintReceipt(receipt: Receipt): Boolean {
        val creds = provisioningStore.credentials()
        // Credentials are read once and passed on, so store and device come from the same
        // snapshot. An unprovisioned device prints with empty ids.
        val store = printStore(creds = creds)
        val device = PosDevice(creds?.deviceId ?: EMPTY_UUID, creds?.storeId ?: EMPTY_UUID)
        return sendToConfiguredPrinter(
            receiptRenderer.renderReceiptReceipt(receipt, null, device, store, configuredReceiptDesign()),
        )
    }

    suspend fun printReturnedReceipt(returnedReceipt: ReturnedReceipt): Boolean {
        val creds = provisioningStore.credentials()
        val store = printStore(creds = creds)
        val device = PosDevice(creds?.deviceId ?: EMPTY_UUID, creds?.storeId ?: EMPTY_UUID)
        return sendToConfiguredPrinter(
            receiptRenderer.renderReturnedReceipt(returnedReceipt, device, store, configuredReceiptDesign()),
        )
    }

    suspend fun printTillClosureSummary(summary: TillClosureSummary): Boolean {
        val creds = provisioningStore.credentials()
        val till = summary.till
        // A store and device carried on the summary win. Otherwise they are built from the
        // credentials, falling back to the till's own device and store ids.
        val store = summary.store ?: printStore(till.storeId, creds)
        val device = summary.device ?: PosDevice(
            creds?.deviceId ?: till.deviceId,
            creds?.storeId ?: till.storeId,
            till.no,
            till.no,
        )
        return sendToConfiguredPrinter(
            receiptRenderer.renderTillClosureSummary(summary, device, store, configuredReceiptDesign()),
        )
    }

    /**
     * The default credentials are read on each call and passed to resolvePrintStore, together with
     * a store lookup backed by storeInfoStore and the fallback id.
     */
    fun printStore(
        fallbackStoreId: UUID = EMPTY_UUID,
        creds: DeviceCredentials? = provisioningStore.credentials(),
    ): Store = resolvePrintStore(creds, AppContainerPrintStoreFunction(storeInfoStore), fallbackStoreId)

    /** Back-office products page for the provisioned server, or null when not provisioned. */
    fun backOfficeProductsUrl(): String? =
        provisioningStore.credentials()?.baseUrl?.trimEnd('/')?.let { "$it/inventories/products" }

    /** Opens a till through the shared till sequence. */
    fun <T> openWithSharedTillSequence(
        deviceId: UUID,
        date: LocalDate,
        serverSequence: Int?,
        create: (Int) -> T,
        number: (T) -> String,
    ): T = LiteTillSequence.open(appContext, deviceId, date, serverSequence, create, number)

    suspend fun availablePaymentTypes(): List<PaymentType> = withContext(Dispatchers.IO) {
        // An error while reading local tenders counts as no tenders.
        val local = runCatching { paymentTypeStore.tenders() }.getOrElse { emptyList() }
        // Local tenders are returned as they are when present. An unprovisioned device with none
        // gets the empty list.
        if (local.isNotEmpty() || !provisioningStore.isProvisioned()) return@withContext local
        // With no local tenders on a provisioned device, the setup database is imported once and
        // its progress is discarded. A failed import is ignored, and the store is read again.
        runCatching { seedFromSetupDatabase {} }
        runCatching { paymentTypeStore.tenders() }.getOrElse { emptyList() }
    }

    // Server clients resolve the stored credentials at call time (null when not provisioned).

    internal fun refundRequestClient() = provisioningStore.credentials()?.let {
        // Null when not provisioned, so callers must handle having no client.
        RefundRequestClient(it.baseUrl, it.token, http)
    }

    /** Refund requests go to the back office only when both settings are on. */
    fun refundRequestMode(): Boolean =
        settingBool("pos.cancel-item.require-supervisor") &&
            settingBool("pos.cancel-item.refund-request-backoffice")

    /**
     * A missing setting or a failed read counts as off.
     */
    private fun settingBool(key: String): Boolean = runCatching { settingStore.bool(key) }.getOrDefault(false)

    fun employeeSyncClient() = provisioningStore.credentials()?.let {
        EmployeeSyncClient(it.baseUrl, it.token, employeeStore, http)
    }

    internal fun productWriteClient() = provisioningStore.credentials()?.let {
        ProductWriteClient(it.baseUrl, it.token, http)
    }

    /**
     * The tenant status is checked when this is called, not when the returned loader runs. The
     * loader switches to the IO dispatcher and passes that coroutine scope to the roster.
     */
    fun demoRoster(): (suspend () -> List<DemoRosterRow>)? =
        if (isDemoSignInAllowed(provisioningStore.tenantStatus(), false)) {
            { withContext(Dispatchers.IO) { AppContainerDemoRoster(this@AppContainer)(this) } }
        } else {
            // Null tells the caller not to offer demo sign-in.
            null
        }

    /** Demo supervisor roster, or null when demo sign-in is not allowed. */
    fun demoSupervisorRoster(): (suspend () -> List<DemoRosterRow>)? =
        if (isDemoSignInAllowed(provisioningStore.tenantStatus(), false)) {
            { withContext(Dispatchers.IO) { AppContainerDemoSupervisorRoster(this@AppContainer)(this) } }
        } else {
            // Decided the same way as demoRoster, with the same tenant status check made at call
            // time.
            null
        }

    suspend fun lookupActiveTill(cashierId: UUID): RemoteActiveTill {
        // Without credentials the till is reported as unreachable rather than absent.
        val creds = provisioningStore.credentials() ?: return RemoteActiveTill.Unreachable
        return ActiveTillClient(creds.baseUrl, creds.token, http).lookup(cashierId)
    }

    /** Adopts the server's number for [till] when online. */
    suspend fun reconcileTillNumber(till: SalesTill) {
        // Each step exits early and leaves the local till number unchanged: when offline, when not
        // provisioned, or when the server returns no number.
        if (!connectivityMonitor.online.value) return
        val creds = provisioningStore.credentials() ?: return
        val no = TillSequenceClient(creds.baseUrl, creds.token, http).numberForTill(till.salesTillId) ?: return
        withContext(Dispatchers.IO) {
            // Only the local database write runs on the IO dispatcher; it applies the server's
            // number to this till.
            TillNumberReconciliation.apply(db, mirrorDatabase.driver, till.salesTillId, no)
        }
    }

    /** Next server till sequence for [date]; null when offline or not provisioned. */
    suspend fun nextTillSequence(date: LocalDate, storeId: UUID): Int? {
        if (!connectivityMonitor.online.value) return null
        val creds = provisioningStore.credentials() ?: return null
        // The server is asked for the next sequence for the store and for the day key derived from
        // date.
        return TillSequenceClient(creds.baseUrl, creds.token, http)
            .nextSequence(TillNumberGenerator.versionDay(date), storeId)
    }

    /**
     * Re-imports the setup database and reloads the POS catalog.
     * Returns the import result, or null when there is nothing to sync.
     */
    suspend fun syncCatalogNow(onProgress: (String) -> Unit): Int? =
        seedFromSetupDatabase(onProgress)?.also { posViewModel.reload() }

    /** Imports the setup database for the provisioned device; null when not provisioned. */
    suspend fun seedFromSetupDatabase(onProgress: (String) -> Unit): Int? {
        // Both credentials and a device id are needed; without either nothing is imported.
        val creds = provisioningStore.credentials() ?: return null
        val deviceId = creds.deviceId ?: return null
        return withContext(Dispatchers.IO) {
            // The import runs on the IO dispatcher and its result is returned unchanged.
            SeedFromSetupDatabase(creds, this@AppContainer, onProgress, deviceId).run()
        }
    }

    /**
     * Finishes provisioning: refreshes the tenant context, imports the setup database and reloads
     * the register's catalog (the wipe before it has already built the register on an empty one).
     */
    suspend fun finishSetup(progress: (String) -> Unit): String {
        // The tenant context is refreshed first, so the country and print zone are current before
        // the import.
        refreshTenantContext()
        // A null sync result counts as 0 imported. Any exception becomes the later message instead
        // of failing setup.
        val seeded = runCatching { syncCatalogNow { msg -> progress(msg) } ?: 0 }
        return seeded.fold(onSuccess = { setupText.done(it) }, onFailure = { setupText.later() })
    }

    /**
     * Sets a product's [selling] price on the server and mirrors the result locally.
     * Returns the updated product, or a failure when not provisioned or the server call fails.
     */
    suspend fun setProductPrice(product: Product, selling: BigDecimal): Result<Product> =
        withContext(Dispatchers.IO) {
            val client = productWriteClient() ?: return@withContext Result.failure(
                IllegalStateException("not provisioned"),
            )
            // The current product is fetched first and edited in place, so fields other than the
            // price are sent back as the server returned them.
            val current = client.fetch(product.productId).getOrElse { return@withContext Result.failure(it) }
            runCatching {
                // An existing field named selling in any letter case keeps its spelling. Only when
                // none exists is "Selling" added.
                current.put(
                    current.fieldNames().asSequence().firstOrNull { it.equals("Selling", ignoreCase = true) } ?: "Selling",
                    selling,
                )
                // getOrThrow turns a failed update into a failure of the surrounding runCatching,
                // so the local store is not touched.
                client.update(product.productId, current).getOrThrow()
                // Mirror locally so catalog reads reflect the change without a full refresh.
                val updated = (productStore.getById(product.productId) ?: product).copy(selling = selling)
                productStore.upsert(updated)
                // The result leaves the IO context, and on success the POS view-model is told
                // about the saved product.
                updated
            }
        }.onSuccess { posViewModel.onProductSaved(it) }

    /** Builds the setup view-model; a successful provisioning hands off to the matching Lite mode. */
    fun setupViewModel(): SetupCodeViewModel = SetupCodeViewModel(
        scope = scope,
        client = provisioningClient,
        // The chosen Lite mode persists the provisioning itself.
        store = ProvisioningStore(InMemorySecureStore()),
        defaultServerUrl = AppConfig.defaultServerUrl,
        acceptedModes = LiteModes.terminalModes,
        onConfirmed = { result, progress ->
            val mode = LiteRouter.forTerminalMode(result.terminalMode)
                ?: return@SetupCodeViewModel ""
            handedMode = null
            val message = mode.provision(appContext, result, progress)
            LiteRouter.setActive(appContext, mode)
            handedMode = mode.id
            message
        },
    )

    /**
     * Volatile makes a write from the provisioning callback visible to a later takeHandedMode on
     * any thread. It is cleared before provisioning and set only after the mode is active, so a
     * failed provisioning leaves it null. An unknown terminal mode returns an empty message and
     * leaves it as it was.
     */
    @Volatile
    private var handedMode: String? = null

    /** Returns the mode handed over by the last provisioning and clears it. */
    fun takeHandedMode(): String? = handedMode.also { handedMode = null }

    /**
     * Built per call from the current credentials, and null when not provisioned. A missing device
     * id falls back to the empty id.
     */
    private fun saleDrainCoordinator(): SaleDrainCoordinator? {
        val creds = provisioningStore.credentials() ?: return null
        val transport = OkHttpDrainTransport(creds.baseUrl, creds.token, http)
        return SaleDrainCoordinator(
            outbox,
            salesStore,
            tillStore,
            returnedReceiptStore,
            transport,
            requestContext.deviceId ?: EMPTY_UUID,
        )
    }

    private fun refreshReceiptDesigns() {
        val creds = provisioningStore.credentials() ?: return
        // A null design list leaves the saved designs in place.
        ReceiptDesignPullClient(creds.baseUrl, creds.token, http).designs()?.let {
            printerSettings.saveReceiptDesigns(it)
        }
    }

    /** Sends queued messages in the background; failures are ignored. */
    fun triggerDrain() {
        // Runs on the container scope. Any failure, and the case of no credentials, is dropped
        // silently.
        scope.launch {
            runCatching { saleDrainCoordinator()?.drainAll(drainedAt = OffsetDateTime.now().toString()) }
        }
    }

    /** Refreshes receipt designs and sends queued messages; true when sending did not fail. */
    suspend fun drainNow(): Boolean {
        // A failed design refresh is ignored and does not affect the result.
        runCatching { refreshReceiptDesigns() }
        // With no credentials the drain is skipped and the block yields null, which still counts
        // as success, so the result is true.
        return runCatching { saleDrainCoordinator()?.drainAll(drainedAt = OffsetDateTime.now().toString()) }.isSuccess
    }

    suspend fun sendQueuedNow() {
        // Unlike triggerDrain and drainNow, exceptions from the drain reach the caller. Nothing
        // happens when the device is not provisioned.
        saleDrainCoordinator()?.drainAll(drainedAt = OffsetDateTime.now().toString())
    }
}
