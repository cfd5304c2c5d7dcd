package com.garnevel.service.lite.di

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
import com.garnevel.core.hardware.AndroidThaiLinePainter
import com.garnevel.core.hardware.BluetoothPrinterConnection
import com.garnevel.core.hardware.BondedBluetoothPrinter
import com.garnevel.core.hardware.NoOpPrinterConnection
import com.garnevel.core.hardware.PrinterConnection
import com.garnevel.core.hardware.ScannerService
import com.garnevel.core.hardware.SunmiPrinterConnection
import com.garnevel.core.hardware.SunmiScannerService
import com.garnevel.core.hardware.TcpPrinterConnection
import com.garnevel.core.i18n.LanguageController
import com.garnevel.core.litehost.LiteHost
import com.garnevel.core.litehost.LiteSetupText
import com.garnevel.core.litehost.LiteTillSequence
import com.garnevel.core.model.DemoRosterRow
import com.garnevel.core.model.DeviceResetBlockers
import com.garnevel.core.model.EMPTY_UUID
import com.garnevel.core.model.OrganizationMoneySettings
import com.garnevel.core.model.PaymentType
import com.garnevel.core.model.PosDevice
import com.garnevel.core.model.Receipt
import com.garnevel.core.model.ReceiptDesign
import com.garnevel.core.model.ReturnedReceipt
import com.garnevel.core.model.SalesTill
import com.garnevel.core.model.SalesTillStatus
import com.garnevel.core.model.Store
import com.garnevel.core.model.TenantPrintZone
import com.garnevel.core.model.TenantZone
import com.garnevel.core.model.ThaiTextMode
import com.garnevel.core.model.TillClosureSummary
import com.garnevel.core.model.Uuid7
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
import com.garnevel.core.posui.settings.ForegroundCatalogRefresh
import com.garnevel.core.posui.zoom.ZoomController
import com.garnevel.core.provisioning.DeviceCredentials
import com.garnevel.core.provisioning.ProvisioningClient
import com.garnevel.core.provisioning.ProvisioningStore
import com.garnevel.core.provisioning.RequestContext
import com.garnevel.core.provisioning.isDemoSignInAllowed
import com.garnevel.core.setupui.SetupCodeViewModel
import com.garnevel.core.sync.ActiveTillClient
import com.garnevel.core.sync.ProductLookupClient
import com.garnevel.core.sync.EmployeeSyncClient
import com.garnevel.core.sync.MemberNameClient
import com.garnevel.core.sync.MemberRename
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
import com.garnevel.service.lite.AppConfig
import com.garnevel.service.lite.data.AndroidSecureStore
import com.garnevel.service.lite.data.createDatabase
import com.garnevel.service.lite.ui.MainTab
import com.garnevel.service.lite.ui.book.AppointmentFormViewModel
import com.garnevel.service.lite.ui.book.FormMode
import com.garnevel.service.lite.ui.cashier.CashierPinViewModel
import com.garnevel.service.lite.ui.checkout.CheckoutViewModel
import com.garnevel.service.lite.ui.checkout.NextVisit
import com.garnevel.service.lite.ui.items.ItemsViewModel
import com.garnevel.service.lite.ui.receipts.ReceiptListViewModel
import com.garnevel.service.lite.ui.refund.RefundViewModel
import com.garnevel.service.lite.ui.sell.SellViewModel
import com.garnevel.service.lite.ui.settings.SettingsViewModel
import com.garnevel.service.lite.ui.till.LockTillViewModel
import com.garnevel.service.lite.ui.till.OpenTillViewModel
import com.garnevel.service.lite.ui.till.TillClosureViewModel
import com.garnevel.service.lite.ui.today.TodayViewModel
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
 * Hand-wired dependency container for the Lite app: stores, clients, printing and the shared ViewModels.
 */
class AppContainer(context: Context) {
    /**
     * Holding the application context keeps this long-lived container from retaining an Activity.
     */
    internal val appContext: Context = context.applicationContext
    internal val setupText: LiteSetupText by lazy { LiteSetupText(appContext, false) }

    /** App-owned coroutine scope on Main.immediate; IO work switches to `Dispatchers.IO`. */
    val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    // One shared HTTP client for every server call.
    internal val http = OkHttpClient()

    private val secureStore = AndroidSecureStore(appContext)
    val provisioningStore = ProvisioningStore(secureStore)
    // Tenant context (country, money settings, device id) read from the secure store.
    val requestContext = RequestContext(secureStore)
    val provisioningClient = ProvisioningClient(http)

    // Display zoom setting.
    val zoomController: ZoomController by lazy { ZoomController(appContext, "garnevel.lite.display") }

    /** Resolves a string resource in the currently selected app language. */
    fun text(id: Int, vararg args: Any): String =
        LanguageController.wrapIn(appContext, languageController.language.value).getString(id, *args)

    // Persisted language choice, seeded with the provisioned language.
    val languageController: LanguageController by lazy {
        // The provisioned language is applied on first access only, not when provisioning changes
        // later.
        LanguageController(appContext, "garnevel.lite.prefs").apply {
            applyProvisionedLanguage(provisioningStore.language())
        }
    }

    // The tenant's country and OrganizationMoneySettings, published as StateFlows so formatting
    // follows a provisioning change. Seeded from the cache; the bootstrap below pulls a fresh value.
    private val _country = MutableStateFlow(requestContext.country)
    val country: StateFlow<String?> = _country.asStateFlow()
    private val _moneySettings = MutableStateFlow(requestContext.moneySettings)
    val moneySettings: StateFlow<OrganizationMoneySettings> = _moneySettings.asStateFlow()

    /**
     * Starts at construction on IO. A null refresh leaves the cached values in place. On success
     * the country is re-read from requestContext rather than taken from the returned settings.
     */
    private val moneySettingsBootstrap: Job = scope.launch(Dispatchers.IO) {
        val settings = provisioningStore.refreshMoneySettingsIfAvailable(provisioningClient) ?: return@launch
        _country.value = requestContext.country
        _moneySettings.value = settings.moneySettings
    }

    /** Re-reads the tenant country, money settings and print zone from the cached tenant context. */
    fun refreshTenantContext() {
        _country.value = requestContext.country
        _moneySettings.value = requestContext.moneySettings
        // printZone is a plain property initialised further down this class, so this must never
        // run from an initializer placed above that declaration.
        printZone.refresh()
    }

    // In-app updater: the host's shared controller when there is one, otherwise a local one.
    val updateController: UpdateController by lazy {
        // When the host supplies a controller, none of the local checker, downloader or installer
        // pieces are built.
        LiteHost.sharedUpdateController() ?: UpdateController(
            scope,
            UpdateChecker(http, AppConfig.manifestUrl),
            UpdateDownloader(http),
            PackageInstallerApkInstaller(appContext),
            LiteHost.versionCode,
            appContext.cacheDir,
            reminderStore = SharedPreferencesUpdateReminderStore(appContext),
            distribution = AppConfig.distribution,
        )
    }

    /**
     * The database is opened on first access of any store, not when the container is built.
     */
    private val mirrorDatabase: MirrorDatabase by lazy { createDatabase(appContext) }
    private val db: GarneVelDatabase by lazy { mirrorDatabase.database }

    /** Read-only check of what would block a device reset. */
    fun resetBlockers(): DeviceResetBlockers =
        LocalDataWiper.resetBlockers(mirrorDatabase.driver, sellViewModel.state.value.cart.lines.isNotEmpty())

    /** Destructive: wipes the local data, re-checking the open cart through the callback. */
    fun wipeLocalData(): List<String> =
        LocalDataWiper.wipe(mirrorDatabase.driver) { sellViewModel.state.value.cart.lines.isNotEmpty() }

    fun relaunchAfterReset() = relaunchFromScratch(appContext)

    val productStore: ProductStore by lazy { ProductStore(db) }
    val outbox: MessageOutbox by lazy { MessageOutbox(db) }
    val salesStore: SalesStore by lazy { SalesStore(db) }
    val pricingStore: PricingStore by lazy { PricingStore(db) }
    val customerStore: CustomerStore by lazy { CustomerStore(db) }
    // Member rename; the server client exists only while the device has credentials.
    val memberRename: MemberRename by lazy {
        // The lambda runs at each use, so a device provisioned after this is created still gets a
        // client. It yields null while there are no credentials.
        MemberRename(customerStore, outbox) {
            provisioningStore.credentials()?.let { c ->
                MemberNameClient(c.baseUrl, c.token, http)
            }
        }
    }
    val employeeStore: EmployeeStore by lazy { EmployeeStore(db) }

    /** Local supervisor roster for demo sign-in; null when demo sign-in is not allowed for the tenant. */
    fun demoSupervisorRoster(): (suspend () -> List<DemoRosterRow>)? =
        if (!isDemoSignInAllowed(provisioningStore.tenantStatus(), false)) {
            null
        } else {
            suspend {
                withContext(Dispatchers.IO) { DemoSupervisorRosterLoader(this@AppContainer)() }
            }
        }

    /** Local employee roster for demo sign-in; null when demo sign-in is not allowed for the tenant. */
    fun demoRoster(): (suspend () -> List<DemoRosterRow>)? =
        if (!isDemoSignInAllowed(provisioningStore.tenantStatus(), false)) {
            null
        } else {
            suspend {
                withContext(Dispatchers.IO) { DemoRosterLoader(this@AppContainer)() }
            }
        }

    /** Employee sync client; null until the device is provisioned. */
    fun employeeSyncClient(): EmployeeSyncClient? {
        val creds = provisioningStore.credentials() ?: return null
        return EmployeeSyncClient(creds.baseUrl, creds.token, employeeStore, http)
    }

    val tillStore: TillStore by lazy { TillStore(db) }
    val cashMovementStore: CashMovementStore by lazy { CashMovementStore(db) }
    val returnedReceiptStore: ReturnedReceiptStore by lazy { ReturnedReceiptStore(db) }
    val varianceStore: VarianceStore by lazy { VarianceStore(db) }
    val addOnStore: AddOnStore by lazy { AddOnStore(db) }
    val paymentTypeStore: PaymentTypeStore by lazy { PaymentTypeStore(db) }
    val parkedTicketStore: ParkedTicketStore by lazy { ParkedTicketStore(db) }
    val connectivityMonitor: ConnectivityMonitor by lazy { ConnectivityMonitor(appContext) }

    // Server lookup for barcodes the local catalog does not know.
    val unknownScanGate: UnknownScanGate by lazy {
        UnknownScanGate(
            scope = scope,
            isOnline = { connectivityMonitor.online.value },
            lookup = { barcode -> UnknownScanLookup(this@AppContainer)(barcode) },
            describe = { it.notice(appContext) },
        )
    }

    val chargedSaleWriter: ChargedSaleWriter by lazy {
        ChargedSaleWriter(
            salesStore = salesStore,
            outbox = outbox,
        )
    }

    // Pricing: local data source (price list cache + customer tiers) feeding the resolver.
    val pricingDataSource: SqlitePricingDataSource by lazy { SqlitePricingDataSource(pricingStore, customerStore) }
    val priceResolver: ProductPriceResolver by lazy { ProductPriceResolver(pricingDataSource, { OffsetDateTime.now() }) }
    val saleBuilder: SaleBuilder by lazy { SaleBuilder({ Uuid7.next() }, { OffsetDateTime.now() }) }

    val tillWriter: TillWriter by lazy { TillWriter(tillStore, outbox) { Uuid7.next() } }
    val refundWriter: RefundWriter by lazy { RefundWriter(returnedReceiptStore, outbox) { Uuid7.next() } }
    val posDeviceStore: PosDeviceStore by lazy { PosDeviceStore(db) }

    /** Whether this device may look up receipts from past days; false when unknown or on error. */
    fun allowsPastDayReceiptLookup(): Boolean =
        runCatching { (requestContext.deviceId?.let { posDeviceStore.byId(it) })?.allowPastDayReceiptLookup }.getOrNull() == true

    /** Whether this device may check out without a receipt; false when unknown or on error. */
    fun allowsCheckoutWithoutReceipt(): Boolean =
        runCatching { (requestContext.deviceId?.let { posDeviceStore.byId(it) })?.allowCheckoutWithoutReceipt }.getOrNull() == true

    val storeInfoStore: StoreInfoStore by lazy { StoreInfoStore(db) }

    // POS operational settings, fed from the setup-database snapshot.
    val settingStore: SettingStore by lazy { SettingStore(db) }

    // Importer for the setup-database snapshot into the local stores.
    internal val setupDatabaseImporter: SetupDatabaseImporter by lazy {
        // Reading the service desk stores here forces serviceDesk to be created the first time the
        // importer is built.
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
            serviceDefinitionStore = serviceDesk.definitionStore,
            commissionRuleStore = serviceDesk.commissionRuleStore,
            storeInfoStore = storeInfoStore,
            servicePackageStore = serviceDesk.packageStore,
            serviceAppointmentStore = serviceDesk.appointmentStore,
            customerPackageBalanceStore = serviceDesk.balanceStore,
            packageWalletEntryStore = serviceDesk.walletEntryStore,
            staffScheduleStore = serviceDesk.scheduleStore,
            commissionRecordStore = serviceDesk.commissionRecordStore,
        )
    }

    /** Service module state holder. */
    val serviceDesk: ServiceDesk by lazy {
        // The zone lambda runs at each use. It falls back to the system zone whenever the tenant
        // print zone cannot be resolved.
        ServiceDesk(
            db,
            productStore,
            employeeStore,
            customerStore,
            outbox,
            salesStore,
            { tenantZone() },
            Dispatchers.IO,
            { Uuid7.next() },
            TriggerDrainAction(this),
        )
    }

    // Tenant time zone for printing, resolved from the print store and the tenant country; the
    // system zone when neither tells one.
    private val printZone = TenantPrintZone { TenantZone.of(printStore(), country.value) ?: ZoneId.systemDefault() }

    fun tenantZone(): ZoneId = printZone.current()

    val receiptRenderer: EscPosReceiptRenderer by lazy {
        EscPosReceiptRenderer(
            zone = ReceiptZoneProvider(printZone),
        )
    }

    // Saved receipt printer selection.
    internal val printerSettings = PrinterSettingsStore(appContext, "retail_printer")

    // Thai text rendered as raster lines, sized to the configured receipt paper width.
    private val thaiLinePainter: AndroidThaiLinePainter by lazy {
        AndroidThaiLinePainter(
            maxWidthDots = {
                EscPosRaster.dotsFor(EscPos.columnsFor(configuredReceiptDesign().size))
            },
        )
    }

    /**
     * These providers are assigned on EscPos, not on this instance, so they apply to every render.
     * Each lambda reads the printer settings at call time, so a changed selection takes effect on
     * the next print without a restart.
     */
    init {
        EscPos.thaiCodePageProvider = { printerSettings.load().thaiCodePage }
        // Thai is drawn as pictures only in Picture mode.
        EscPos.rasterPainterProvider = { if (thaiTextMode() == ThaiTextMode.Picture) thaiLinePainter else null }
    }

    fun thaiTextMode(): ThaiTextMode =
        liteThaiTextMode(printerSettings.load(), SunmiPrinterConnection.isSunmiDevice())

    val scannerService: ScannerService by lazy { SunmiScannerService(appContext) }

    // Receiver for hardware scans; written and read from different callbacks.
    @Volatile
    var hardwareScanSink: ((String) -> Unit)? = null

    /** Completes setup: refreshes the tenant context and seeds the local data; returns the status text. */
    suspend fun finishSetup(progress: (String) -> Unit): String {
        // Runs before seeding so the import and formatting see the newly provisioned tenant
        // context.
        refreshTenantContext()
        // Not being provisioned (null) is reported as 0 items. Any exception from the import is
        // swallowed and turned into the "later" text, so provisioning still completes when seeding
        // fails.
        return runCatching { seedFromSetupDatabase { msg -> progress(msg) } ?: 0 }
            .fold({ setupText.done(it) }, { setupText.later() })
    }

    fun setupViewModel(): SetupCodeViewModel =
        SetupCodeViewModel(
            scope,
            provisioningClient,
            provisioningStore,
            AppConfig.defaultServerUrl,
            setOf("Service", "ServiceLite"),
            onConfirmed = { _, progress -> finishSetup(progress) },
        )

    val cashierPinViewModel: CashierPinViewModel by lazy { CashierPinViewModel(this) }

    val settingsViewModel: SettingsViewModel by lazy { SettingsViewModel(this) }

    val sellViewModel: SellViewModel by lazy { SellViewModel(this) }
    val todayViewModel: TodayViewModel by lazy { TodayViewModel(this) }

    /** Currently selected main tab. */
    val mainTab = MutableStateFlow(MainTab.Today)

    var pendingNextVisit: NextVisit? = null

    fun newAppointmentForm(mode: FormMode, prefill: NextVisit? = null): AppointmentFormViewModel =
        AppointmentFormViewModel(this, mode, prefill)

    // Placeholder till used until a real till is set.
    var currentTill: SalesTill = SalesTill(
        salesTillId = Uuid7.next(),
        storeId = EMPTY_UUID,
        no = "1",
        cashier = "Cashier",
        status = SalesTillStatus.Open,
        date = LocalDate.now(),
    )

    fun newCheckoutViewModel(): CheckoutViewModel = CheckoutViewModel(this)
    fun newTillClosureViewModel(): TillClosureViewModel = TillClosureViewModel(this)
    fun newLockTillViewModel(): LockTillViewModel = LockTillViewModel(this)
    fun newOpenTillViewModel(): OpenTillViewModel = OpenTillViewModel(this)
    fun newReceiptListViewModel(): ReceiptListViewModel = ReceiptListViewModel(this)
    fun newRefundViewModel(receiptId: UUID): RefundViewModel = RefundViewModel(this, receiptId)
    fun newItemsViewModel(): ItemsViewModel = ItemsViewModel(this)

    /**
     * Missing credentials are reported as Unreachable, the same result the caller handles for an
     * offline server.
     */
    suspend fun lookupActiveTill(cashierId: UUID): RemoteActiveTill =
        provisioningStore.credentials()?.let { creds ->
            ActiveTillClient(creds.baseUrl, creds.token, http).lookup(cashierId)
        } ?: RemoteActiveTill.Unreachable

    /** Opens a till through the shared till sequence. */
    fun <T> openWithSharedTillSequence(
        deviceId: UUID,
        date: LocalDate,
        sequence: Int?,
        create: (Int) -> T,
        number: (T) -> String,
    ): T = LiteTillSequence.open(appContext, deviceId, date, sequence, create, number)

    /** Applies the server's number for [till] locally; no-op when offline or not provisioned. */
    suspend fun reconcileTillNumber(till: SalesTill) {
        // The online check comes first, so an offline device makes no credential read and no
        // network call.
        if (!connectivityMonitor.online.value) return
        val creds = provisioningStore.credentials() ?: return
        val number = TillSequenceClient(creds.baseUrl, creds.token, http).numberForTill(till.salesTillId) ?: return
        withContext(Dispatchers.IO) {
            // Only the local write is moved to IO; the server call above runs on the caller's
            // context.
            TillNumberReconciliation.apply(db, mirrorDatabase.driver, till.salesTillId, number)
        }
    }

    /** Next till sequence from the server; null when offline or not provisioned. */
    suspend fun nextTillSequence(date: LocalDate, deviceId: UUID): Int? {
        if (!connectivityMonitor.online.value) return null
        val creds = provisioningStore.credentials() ?: return null
        return TillSequenceClient(creds.baseUrl, creds.token, http)
            .nextSequence(TillNumberGenerator.versionDay(date), deviceId)
    }

    /** Manual sync: re-seeds from the setup database and reloads the sell screen on success. */
    suspend fun syncCatalogNow(onProgress: (String) -> Unit): Int? {
        val result = seedFromSetupDatabase(onProgress)
        // A null result means seeding never ran (not provisioned), so the sell screen is reloaded
        // only after an actual import.
        if (result != null) sellViewModel.reload()
        return result
    }

    // Refreshes the catalog in the foreground while provisioned, online and the sell screen is idle.
    val foregroundCatalogRefresh: ForegroundCatalogRefresh by lazy {
        ForegroundCatalogRefresh(
            scope,
            { provisioningStore.isProvisioned() && connectivityMonitor.online.value },
            { sellViewModel.isIdle },
            { ForegroundCatalogRefresher(this@AppContainer)() },
        )
    }

    suspend fun availablePaymentTypes(): List<PaymentType> = withContext(Dispatchers.IO) {
        // When a provisioned device has no local tenders, seed from the setup database once and read again.
        val local = runCatching { paymentTypeStore.tenders() }.getOrDefault(emptyList())
        // Seeding is tried at most once per call, and only for a provisioned device. Seed or read
        // failures are swallowed, so the result is an empty list rather than an exception.
        return@withContext if (local.isNotEmpty() || !provisioningStore.isProvisioned()) {
            local
        } else {
            runCatching { seedFromSetupDatabase { } }
            runCatching { paymentTypeStore.tenders() }.getOrDefault(emptyList())
        }
    }

    // Back-office products page; null while the device has no server URL.
    fun backOfficeProductsUrl(): String? =
        provisioningStore.credentials()?.baseUrl?.trimEnd('/')?.let { "$it/inventories/products" }

    /** Reprints a receipt on the configured printer; false when the printer is unavailable. */
    suspend fun reprintReceipt(receipt: Receipt): Boolean {
        val creds = provisioningStore.credentials()
        val store = printStore(creds = creds)
        // Without credentials both ids fall back to EMPTY_UUID, so reprinting still works on an
        // unprovisioned device.
        val device = PosDevice(creds?.deviceId ?: EMPTY_UUID, creds?.storeId ?: EMPTY_UUID)
        val lines = receipt.items.map { line ->
            // Append the service provider's name to the line description when one is recorded.
            val providerName = line.serviceProviderName?.ifBlank { null }
            // Blank provider names count as absent. For example, description "X" with provider "Y"
            // prints "X (Y)", and a null description prints " (Y)".
            if (providerName != null) line.copy(description = "${line.description ?: ""} ($providerName)") else line
        }
        val renderBytes = receiptRenderer.renderReceiptReceipt(receipt.copy(items = lines), null, device, store, configuredReceiptDesign())
        return sendToConfiguredPrinter(renderBytes)
    }

    suspend fun printReturnedReceipt(returnedReceipt: ReturnedReceipt): Boolean {
        val creds = provisioningStore.credentials()
        val store = printStore(creds = creds)
        val device = PosDevice(creds?.deviceId ?: EMPTY_UUID, creds?.storeId ?: EMPTY_UUID)
        return sendToConfiguredPrinter(receiptRenderer.renderReturnedReceipt(returnedReceipt, device = device, store = store, design = configuredReceiptDesign()))
    }

    suspend fun printTillClosureSummary(summary: TillClosureSummary): Boolean {
        val creds = provisioningStore.credentials()
        // A store snapshot on the summary wins. Otherwise the till's own store id is the fallback
        // when the credentials name none.
        val store = summary.store ?: printStore(summary.till.storeId, creds)
        // Without a device snapshot, build one from the credentials and the till.
        val device = summary.device
            ?: PosDevice(
                posDeviceId = creds?.deviceId ?: summary.till.deviceId,
                storeId = creds?.storeId ?: summary.till.storeId,
                no = summary.till.no,
                name = summary.till.no,
            )
        return sendToConfiguredPrinter(receiptRenderer.renderTillClosureSummary(summary, device = device, store = store, design = configuredReceiptDesign()))
    }

    fun printerSelection(): PrinterSelection = printerSettings.load()

    fun savePrinterSelection(selection: PrinterSelection) = printerSettings.save(selection)

    fun availableReceiptDesigns(): List<ReceiptDesign> = printerSettings.loadReceiptDesigns()

    /** Store shown on printouts, resolved from the credentials and the local store info. */
    fun printStore(fallbackStoreId: UUID = EMPTY_UUID, creds: DeviceCredentials? = provisioningStore.credentials()): Store =
        resolvePrintStore(creds, PrintStoreById(storeInfoStore), fallbackStoreId)

    fun configuredReceiptDesign(): ReceiptDesign =
        resolveReceiptDesign(
            selection = printerSettings.load(),
            availableDesigns = printerSettings.loadReceiptDesigns(),
            isSunmiDevice = SunmiPrinterConnection.isSunmiDevice(),
            handheldPaperSize = HANDHELD_RECEIPT_PAPER_SIZE,
        )

    fun bondedBluetoothPrinters(): List<BondedBluetoothPrinter> = BluetoothPrinterConnection.bondedPrinters(appContext)

    fun hasBluetoothConnectPermission(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            appContext.checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT) ==
            android.content.pm.PackageManager.PERMISSION_GRANTED

    suspend fun printThaiCodePageProbe(): Boolean =
        sendToConfiguredPrinter(EscPosThaiCodePageProbe.render(EscPos.columnsFor(configuredReceiptDesign().size)))

    /** Prints a test slip for the configured design; false when the printer is unavailable. */
    suspend fun testConfiguredPrinter(): Boolean {
        val design = configuredReceiptDesign()
        val columns = EscPos.columnsFor(design.size)
        // removePrefix returns the same string when there is no prefix, so only prefixed names
        // change. For example, Thermal80 becomes "80mm" and any other name prints unchanged.
        val size = design.size.name.removePrefix("Thermal").let { if (it == design.size.name) design.size.name else "${it}mm" }
        return sendToConfiguredPrinter(EscPosPrinterTestSlip.render(design.name, size, columns))
    }

    /**
     * A new connection is opened for every print and always closed, even when send throws. An
     * unavailable printer gives false, while an exception from send still reaches the caller.
     */
    private suspend fun sendToConfiguredPrinter(bytes: ByteArray): Boolean {
        val printer = configuredPrinter()
        return try {
            if (printer.isAvailable()) { printer.send(bytes); true } else false
        } finally {
            printer.close()
        }
    }

    private fun configuredPrinter(): PrinterConnection {
        val selection = printerSettings.load()
        // The target is resolved from the saved selection on every print, so a changed printer
        // applies to the next job.
        return when (resolvePrinterTarget(selection, SunmiPrinterConnection.isSunmiDevice())) {
            PrinterTarget.Sunmi -> SunmiPrinterConnection(appContext)
            PrinterTarget.Bluetooth -> BluetoothPrinterConnection(appContext, selection.bluetoothAddress)
            PrinterTarget.Network -> TcpPrinterConnection(selection.networkAddress)
            PrinterTarget.None -> NoOpPrinterConnection()
        }
    }

    /** Seeds the local data from the setup database; null when not provisioned. */
    suspend fun seedFromSetupDatabase(onProgress: (String) -> Unit): Int? {
        val creds = provisioningStore.credentials() ?: return null
        // A device without a device id is treated like an unprovisioned one and skips seeding.
        val deviceId = creds.deviceId ?: return null
        return withContext(Dispatchers.IO) {
            SetupDatabaseSeeder(creds, this@AppContainer, onProgress, deviceId)()
        }
    }

    /**
     * Built fresh on every drain so it always uses the current credentials. Returns null when not
     * provisioned. The device id falls back to EMPTY_UUID when the tenant context has none.
     */
    private fun saleDrainCoordinator(): SaleDrainCoordinator? {
        val creds = provisioningStore.credentials() ?: return null
        val transport = OkHttpDrainTransport(creds.baseUrl, creds.token, http)
        return SaleDrainCoordinator(
            outbox = outbox,
            sales = salesStore,
            tills = tillStore,
            returns = returnedReceiptStore,
            transport = transport,
            deviceId = requestContext.deviceId ?: EMPTY_UUID,
            customers = customerStore,
        )
    }

    /** Pulls the receipt designs from the server and saves them; no-op when not provisioned or nothing came back. */
    private fun refreshReceiptDesigns() {
        val creds = provisioningStore.credentials() ?: return
        val designs = ReceiptDesignPullClient(creds.baseUrl, creds.token, http).designs() ?: return
        printerSettings.saveReceiptDesigns(designs)
    }

    fun triggerDrain() {
        // Fire-and-forget on the app scope. The success flag is dropped, and drainEverything
        // already catches both legs.
        scope.launch { drainEverything() }
    }

    // Drains the sale outbox and the service desk; true only when both legs completed without throwing.
    private suspend fun drainEverything(): Boolean {
        // A missing sale drain coordinator (not provisioned) makes the block return null without
        // throwing, so it counts as success; only a thrown exception marks this leg as failed.
        val saleDrained = runCatching {
            saleDrainCoordinator()?.drainAll(drainedAt = OffsetDateTime.now().toString())
        }.isSuccess
        // Runs even when the sale leg failed, so one failing leg never holds back the other. A
        // missing credential or device id also counts as success here.
        val serviceDrained = runCatching { serviceDrain() }.isSuccess
        return saleDrained && serviceDrained
    }

    /** Drains the service desk; no-op when not provisioned. */
    private suspend fun serviceDrain() {
        val creds = provisioningStore.credentials() ?: return
        val deviceId = requestContext.deviceId ?: return
        serviceDesk.drain(OkHttpDrainTransport(creds.baseUrl, creds.token, http), deviceId)
    }

    /** Refreshes receipt designs and resumes pending service work, then drains everything. */
    suspend fun drainNow(): Boolean {
        // Failures in the design refresh and the service resume are ignored so the drain below
        // always runs.
        runCatching { refreshReceiptDesigns() }
        runCatching { serviceDesk.resumePending() }
        return drainEverything()
    }

    /**
     * Same drain as drainNow without the design refresh or the service resume, and the result is
     * discarded.
     */
    suspend fun sendQueuedNow() {
        drainEverything()
    }
}
