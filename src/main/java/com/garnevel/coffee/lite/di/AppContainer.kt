package com.garnevel.coffee.lite.di

import android.content.Context
import android.os.Build

import com.garnevel.coffee.lite.AppConfig
import com.garnevel.coffee.lite.data.AndroidSecureStore
import com.garnevel.coffee.lite.data.createDatabase
import com.garnevel.coffee.lite.net.KitchenConfigClient
import com.garnevel.coffee.lite.net.ProductWriteClient
import com.garnevel.coffee.lite.ui.cashier.CashierPinViewModel
import com.garnevel.coffee.lite.ui.checkout.CheckoutViewModel
import com.garnevel.coffee.lite.ui.itemmodify.ItemModifyViewModel
import com.garnevel.coffee.lite.ui.options.ProductOptionsViewModel
import com.garnevel.coffee.lite.ui.pos.PosViewModel
import com.garnevel.coffee.lite.ui.receipts.ReceiptListViewModel
import com.garnevel.coffee.lite.ui.refund.RefundViewModel
import com.garnevel.coffee.lite.ui.settings.SettingsViewModel
import com.garnevel.coffee.lite.ui.till.LockTillViewModel
import com.garnevel.coffee.lite.ui.till.OpenTillViewModel
import com.garnevel.coffee.lite.ui.till.TillClosureViewModel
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
import com.garnevel.feature.checkout.TillNumberGenerator
import com.garnevel.feature.pricing.ProductPriceResolver
import com.garnevel.feature.printing.EscPos
import com.garnevel.feature.printing.EscPosPrinterTestSlip
import com.garnevel.feature.printing.EscPosRaster
import com.garnevel.feature.printing.EscPosReceiptRenderer
import com.garnevel.feature.printing.EscPosThaiCodePageProbe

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

/** Hand-rolled dependency container read by the ViewModel factories and the till UI. */
class AppContainer(context: Context) {
    /** Receiver for scans coming from the hardware scanner, if a screen listens. */
    @Volatile
    var hardwareScanSink: ((String) -> Unit)? = null

    internal val appContext = context.applicationContext
    internal val setupText: LiteSetupText by lazy { LiteSetupText(appContext, true) }
    /**
     * A SupervisorJob keeps one failed child from cancelling the others launched on this scope.
     */
    val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    internal val http: OkHttpClient = OkHttpClient()
    private val secureStore = AndroidSecureStore(appContext)
    val provisioningStore: ProvisioningStore = ProvisioningStore(secureStore)
    val requestContext: RequestContext = RequestContext(secureStore)
    val provisioningClient: ProvisioningClient = ProvisioningClient(http)

    /** Display zoom, persisted in the app-private `garnevel.lite.display` prefs file. */
    val zoomController: ZoomController by lazy {
        ZoomController(appContext, "garnevel.lite.display")
    }

    /** Runtime language selection; the provisioned language is applied on creation. */
    val languageController: LanguageController by lazy {
        LanguageController(appContext, "garnevel.lite.prefs")
            .also { ctl -> ctl.applyProvisionedLanguage(provisioningStore.language()) }
    }

    /** The shop's country, seeded from the stored request context and refreshed from provisioning. */
    private val _country = MutableStateFlow(requestContext.country)
    val country: StateFlow<String?> = _country.asStateFlow()

    /** The organization's money settings, refreshed alongside [country]. */
    private val _moneySettings = MutableStateFlow(requestContext.moneySettings)
    val moneySettings: StateFlow<OrganizationMoneySettings> = _moneySettings.asStateFlow()

    // Launch-time refresh of the money settings; nothing changes when no result is available.
    private val moneySettingsBootstrap: Job = scope.launch(Dispatchers.IO) {
        // A null result means nothing was refreshed, and both flows keep their stored values.
        val r = provisioningStore.refreshMoneySettingsIfAvailable(provisioningClient) ?: return@launch
        _country.value = requestContext.country
        _moneySettings.value = r.moneySettings
    }

    suspend fun refreshShopCountryNow() {
        // The refresh runs on IO. A null result returns early, so the tenant context and print
        // zone are left unchanged.
        withContext(Dispatchers.IO) {
            provisioningStore.refreshMoneySettingsIfAvailable(provisioningClient)
        } ?: return
        refreshTenantContext()
    }

    /**
     * Order matters: printZone reads country.value, so _country must be updated before
     * printZone.refresh() or the zone is derived from the old country.
     */
    fun refreshTenantContext() {
        _country.value = requestContext.country
        _moneySettings.value = requestContext.moneySettings
        printZone.refresh()
    }

    val updateController: UpdateController by lazy {
        // A host-wide controller, when present, is shared instead of building a second one.
        LiteHost.sharedUpdateController() ?: UpdateController(
            scope,
            UpdateChecker(http, AppConfig.manifestUrl),
            UpdateDownloader(http),
            PackageInstallerApkInstaller(appContext),
            LiteHost.versionCode,
            appContext.cacheDir,
            SharedPreferencesUpdateReminderStore(appContext),
        )
    }

    /**
     * The database is opened on first access to any store, not when the container is built.
     */
    private val mirrorDatabase by lazy { createDatabase(appContext) }

    private val db by lazy { mirrorDatabase.database }

    /**
     * The cart flag is read once, now. Calling this creates posViewModel if it does not exist yet.
     */
    fun resetBlockers(): DeviceResetBlockers =
        LocalDataWiper.resetBlockers(mirrorDatabase.driver, posViewModel.state.value.cart.isNotEmpty())

    /**
     * The cart check is passed as a lambda, so the wiper can evaluate it at wipe time instead of
     * using a value read earlier.
     */
    fun wipeLocalData(): List<String> =
        LocalDataWiper.wipe(mirrorDatabase.driver) { posViewModel.state.value.cart.isNotEmpty() }

    fun relaunchAfterReset() {
        relaunchFromScratch(appContext)
    }

    val productStore by lazy { ProductStore(db) }
    val outbox by lazy { MessageOutbox(db) }
    val salesStore by lazy { SalesStore(db) }
    val pricingStore by lazy { PricingStore(db) }
    val customerStore by lazy { CustomerStore(db) }
    val employeeStore by lazy { EmployeeStore(db) }

    /** Roster loader for seeded demo tenants only; null elsewhere. */
    fun demoSupervisorRoster(): (suspend () -> List<DemoRosterRow>)? {
        // Non-seeded tenants get null, so callers cannot load demo rosters for real shops.
        if (!isSeededTenant(provisioningStore.tenantStatus())) return null
        return { withContext(Dispatchers.IO) { DemoSupervisorRosterLoader(this@AppContainer).load() } }
    }

    fun demoRoster(): (suspend () -> List<DemoRosterRow>)? {
        // This uses the same seeded-tenant gate as demoSupervisorRoster.
        if (!isSeededTenant(provisioningStore.tenantStatus())) return null
        return { withContext(Dispatchers.IO) { DemoRosterLoader(this@AppContainer).load() } }
    }

    fun employeeSyncClient(): EmployeeSyncClient? {
        // Null until provisioned. A new client is built per call, so it always uses the current
        // credentials.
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

    val connectivityMonitor by lazy { ConnectivityMonitor(appContext) }

    val unknownScanGate: UnknownScanGate by lazy {
        UnknownScanGate(
            scope,
            { connectivityMonitor.online.value },
            { barcode ->
                UnknownScanLookup(this@AppContainer).lookup(barcode)
            },
            { it.notice(appContext) },
        )
    }

    val chargedSaleWriter by lazy { ChargedSaleWriter(salesStore, outbox) }

    val pricingDataSource by lazy {
        SqlitePricingDataSource(pricingStore, customerStore)
    }
    val priceResolver by lazy {
        // The clock is a supplier, so each price resolution sees the current time.
        ProductPriceResolver(pricingDataSource, { OffsetDateTime.now() })
    }
    /**
     * Ids and timestamps are minted per sale through these suppliers.
     */
    val saleBuilder by lazy { SaleBuilder({ Uuid7.next() }, { OffsetDateTime.now() }) }

    val tillWriter by lazy { TillWriter(tillStore, outbox) { Uuid7.next() } }

    val refundWriter by lazy { RefundWriter(returnedReceiptStore, outbox) { Uuid7.next() } }

    val posDeviceStore by lazy { PosDeviceStore(db) }

    /** True only when this device's stored row explicitly allows it; lookup errors read as false. */
    fun allowsPastDayReceiptLookup(): Boolean = runCatching {
        requestContext.deviceId?.let { posDeviceStore.byId(it) }?.allowPastDayReceiptLookup
    }.getOrNull() == true

    /**
     * This follows the same rule: only an explicit true on this device's row allows it, and lookup
     * errors read as false.
     */
    fun allowsCheckoutWithoutReceipt(): Boolean = runCatching {
        requestContext.deviceId?.let { posDeviceStore.byId(it) }?.allowCheckoutWithoutReceipt
    }.getOrNull() == true

    val storeInfoStore by lazy { StoreInfoStore(db) }
    val settingStore by lazy { SettingStore(db) }

    internal val setupDatabaseImporter by lazy {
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

    /** Time zone for printed documents, derived from the print store and the shop's country. */
    private val printZone = TenantPrintZone { TenantZone.of(printStore(), country.value) ?: ZoneId.systemDefault() }

    fun tenantZone(): ZoneId = printZone.current()

    val receiptRenderer by lazy {
        EscPosReceiptRenderer(zone = ReceiptZoneSource(printZone))
    }

    internal val printerSettings = PrinterSettingsStore(appContext, prefsName = "lite_printer")

    private val thaiLinePainter by lazy {
        // Raster width follows the column count of the configured receipt paper.
        AndroidThaiLinePainter(
            maxWidthDots = {
                EscPosRaster.dotsFor(EscPos.columnsFor(configuredReceiptDesign().size))
            },
        )
    }

    /**
     * Init blocks and property initializers run in textual order, so this block must stay below
     * printerSettings. The painter itself is lazy and is only built on first use. These providers
     * are set on EscPos itself, not on an instance, so every later EscPos render reads them.
     */
    init {
        EscPos.thaiCodePageProvider = { printerSettings.load().thaiCodePage }
        // Thai text is painted as a raster only in picture mode.
        EscPos.rasterPainterProvider = {
            if (thaiTextMode() == ThaiTextMode.Picture) thaiLinePainter else null
        }
    }

    fun thaiTextMode(): ThaiTextMode =
        liteThaiTextMode(printerSettings.load(), SunmiPrinterConnection.isSunmiDevice())

    val scannerService: ScannerService by lazy { SunmiScannerService(appContext) }

    /** Seeds the local catalog after provisioning and returns the text to show. */
    suspend fun finishSetup(progress: (String) -> Unit): String {
        // The tenant context is refreshed first, so the country and print zone match the newly
        // provisioned shop before the catalog import runs. If there are no credentials, the import
        // returns null, which is shown as a count of 0. Any import failure shows the "later" text
        // instead.
        refreshTenantContext()
        return runCatching {
            seedFromSetupDatabase { msg -> progress(msg) } ?: 0
        }.fold(
            onSuccess = { count -> setupText.done(count) },
            onFailure = { setupText.later() },
        )
    }

    suspend fun setProductPrice(product: Product, selling: BigDecimal): Result<Product> =
        DishRepository(liteMenuHost).setPrice(product, selling)

    fun setupViewModel(): SetupCodeViewModel =
        SetupCodeViewModel(
            scope,
            provisioningClient,
            provisioningStore,
            AppConfig.defaultServerUrl,
            setOf("Coffee"),
            onConfirmed = { _, progress -> finishSetup(progress) },
        )

    val cashierPinViewModel by lazy { CashierPinViewModel(this) }

    val settingsViewModel by lazy { SettingsViewModel(this) }

    val appOrderSession by lazy { AppOrderSession(appContext) }

    val appOrderReceipts: AppOrderReceiptSource by lazy {
        HttpAppOrderReceipts(http) {
            // Credentials are read on each call, so a newly provisioned store is picked up.
            // Without a store id there is no connection.
            val credentials = provisioningStore.credentials()
            credentials?.storeId?.let { storeId ->
                AppOrderReceiptsConnection(credentials.baseUrl, credentials.token, storeId)
            }
        }
    }

    val liteOrders: LiteFnbOrdersHub by lazy {
        val chitPrinter = LiteAppOrderChitPrinter(this)
        val receiptPrinter = LiteAppOrderReceiptPrinter(this)
        // currentTill is read when the cash is recorded, not when the hub is built.
        val cashRecorder = LiteOrdersCashRecorder(this)
        LiteFnbOrdersHub(
            appContext,
            scope,
            LiteFnbCounter.Coffee,
            {
                // The connection is built from the current credentials each time it is requested,
                // and is null until a store id exists.
                val credentials = provisioningStore.credentials()
                credentials?.storeId?.let { storeId ->
                    LiteOrdersConnection(
                        storeId,
                        credentials.baseUrl,
                        HttpLiteFnbOrdersApi(
                            credentials.baseUrl,
                            credentials.token,
                            http,
                            HttpKhaiCounterClient(credentials.baseUrl, credentials.token, http),
                        ),
                        credentials.token,
                    )
                }
            },
            { currentTill.takeUnless { it.isPlaceholder() }?.cashier },
            chitPrinter = chitPrinter,
            cashRecorder = cashRecorder,
            cashTillId = { currentTill.takeUnless { it.isPlaceholder() }?.salesTillId },
            bindPaymentSession = { id -> appOrderSession.bind(id, currentTill.salesTillId) },
            language = { languageController.language.value.tag },
            receiptPrinter = receiptPrinter,
        )
    }

    val posViewModel by lazy { PosViewModel(this) }

    /** The session's till; a placeholder until a real till is opened. */
    var currentTill: SalesTill = SalesTill(
        Uuid7.next(),
        EMPTY_UUID,
        no = "1",
        cashier = "Cashier",
        status = SalesTillStatus.Open,
        date = LocalDate.now(),
    )
        set(value) {
            field = value
            // The hub is told the till is open only for a real till whose status is Open and which
            // has no closed time. Assigning a placeholder always reports it closed.
            liteOrders.setTillOpen(
                !value.isPlaceholder() && value.status == SalesTillStatus.Open && value.closed == null,
            )
        }

    fun newCheckoutViewModel(): CheckoutViewModel = CheckoutViewModel(this)

    fun newTillClosureViewModel(): TillClosureViewModel = TillClosureViewModel(this)

    fun newLockTillViewModel(): LockTillViewModel = LockTillViewModel(this)

    fun newOpenTillViewModel(): OpenTillViewModel = OpenTillViewModel(this)

    fun newReceiptListViewModel(): ReceiptListViewModel = ReceiptListViewModel(this)

    fun newRefundViewModel(receiptId: UUID): RefundViewModel = RefundViewModel(this, receiptId)

    fun newItemModifyViewModel(lineId: UUID): ItemModifyViewModel = ItemModifyViewModel(this, lineId)

    fun newProductOptionsViewModel(productId: UUID, editLineId: UUID? = null): ProductOptionsViewModel =
        ProductOptionsViewModel(this, productId, editLineId)

    val liteMenuHost: LiteMenuHost by lazy { AppLiteMenuHost(this, this) }

    fun newMenuViewModel(): MenuViewModel = MenuViewModel(liteMenuHost)

    fun newDishEditorViewModel(
        productId: UUID?,
        prefillBarcode: String?,
        addToCart: Boolean,
        scan: Boolean = false,
    ): DishEditorViewModel = DishEditorViewModel(liteMenuHost, productId, prefillBarcode, addToCart, scan)

    fun <T> openWithSharedTillSequence(
        deviceId: UUID,
        date: LocalDate,
        sequence: Int?,
        create: (Int) -> T,
        number: (T) -> String,
    ): T = LiteTillSequence.open(appContext, deviceId, date, sequence, create, number)

    /** Adopts the server-assigned number for [till] when online. */
    suspend fun reconcileTillNumber(till: SalesTill) {
        // When offline or unprovisioned, the till keeps its local number. A null server answer
        // also leaves it unchanged.
        if (!connectivityMonitor.online.value) return
        val credentials = provisioningStore.credentials() ?: return
        val number = TillSequenceClient(credentials.baseUrl, credentials.token, http)
            .numberForTill(till.salesTillId) ?: return
        withContext(Dispatchers.IO) {
            TillNumberReconciliation.apply(db, mirrorDatabase.driver, till.salesTillId, number)
        }
    }

    suspend fun nextTillSequence(date: LocalDate, deviceId: UUID): Int? {
        // This returns null when offline, unprovisioned or when the server has no answer. The date
        // is converted with TillNumberGenerator.versionDay before it is sent.
        if (!connectivityMonitor.online.value) return null
        val credentials = provisioningStore.credentials() ?: return null
        return TillSequenceClient(credentials.baseUrl, credentials.token, http)
            .nextSequence(TillNumberGenerator.versionDay(date), deviceId)
    }

    suspend fun lookupActiveTill(cashierId: UUID): RemoteActiveTill {
        // A device without credentials is reported as Unreachable rather than throwing.
        val credentials = provisioningStore.credentials() ?: return RemoteActiveTill.Unreachable
        return ActiveTillClient(credentials.baseUrl, credentials.token, http).lookup(cashierId)
    }

    internal fun productWriteClient(): ProductWriteClient? {
        val credentials = provisioningStore.credentials() ?: return null
        return ProductWriteClient(credentials.baseUrl, credentials.token, http)
    }

    suspend fun syncCatalogNow(onProgress: (String) -> Unit): Int? {
        val count = seedFromSetupDatabase(onProgress)
        // posViewModel is reloaded only when an import actually ran. A null result, meaning no
        // credentials or no device id, leaves the screen alone.
        if (count != null) {
            posViewModel.reload()
        }
        return count
    }

    val foregroundCatalogRefresh: ForegroundCatalogRefresh by lazy {
        ForegroundCatalogRefresh(
            scope,
            { provisioningStore.isProvisioned() && connectivityMonitor.online.value },
            { posViewModel.state.value.cart.isEmpty() },
            ForegroundCatalogRefresher(this)::refresh,
        )
    }

    /** Tenders from the local store; an empty list on a provisioned device triggers one re-seed. */
    suspend fun availablePaymentTypes(): List<PaymentType> = withContext(Dispatchers.IO) {
        // A read error is treated the same as an empty store.
        val tenders = runCatching { paymentTypeStore.tenders() }.getOrDefault(emptyList())
        // The store is only re-seeded when it has no tenders and the device is provisioned. An
        // unprovisioned device gets the empty list back as it is.
        if (tenders.isNotEmpty() || !provisioningStore.isProvisioned()) {
            return@withContext tenders
        }
        // The re-seed happens once per call, and its errors are swallowed. The second read also
        // falls back to an empty list, so this never throws and never loops.
        runCatching { seedFromSetupDatabase { } }
        runCatching { paymentTypeStore.tenders() }.getOrDefault(emptyList())
    }

    fun backOfficeProductsUrl(): String? =
        provisioningStore.credentials()?.baseUrl?.trimEnd('/')?.let { "$it/inventories/products" }

    suspend fun reprintReceipt(receipt: Receipt): Boolean {
        val credentials = provisioningStore.credentials()
        val store = printStore(creds = credentials)
        // Without credentials the receipt still prints, with EMPTY_UUID for the device and store
        // ids.
        val device = PosDevice(credentials?.deviceId ?: EMPTY_UUID, credentials?.storeId ?: EMPTY_UUID)
        return sendToConfiguredPrinter(
            receiptRenderer.renderReceiptReceipt(receipt, null, device, store, configuredReceiptDesign()),
        )
    }

    suspend fun printAppOrderReceipt(order: LiteAppOrder, labels: LiteOrderReceipt.Labels): Boolean {
        val request = order.order
        // The receipt is matched by order request id among the receipts for the order's date, or
        // today's if it has none. With no match, the receipt number is null and the print time is
        // now.
        val receipt = appOrderReceipts.receipts(request.date ?: LocalDate.now())
            ?.firstOrNull { it.orderId == request.orderRequestId }
        val credentials = provisioningStore.credentials()
        val cashier = currentTill.takeUnless { it.isPlaceholder() }?.cashier
        val saleReceipt = LiteOrderReceipt.receipt(
            request,
            receipt?.receiptNo,
            labels,
            cashier,
            receipt?.at ?: OffsetDateTime.now(),
        )
        val bytes = receiptRenderer.renderReceiptReceipt(
            saleReceipt,
            null,
            PosDevice(credentials?.deviceId ?: EMPTY_UUID, credentials?.storeId ?: EMPTY_UUID),
            printStore(creds = credentials),
            LiteOrderReceipt.design(configuredReceiptDesign()),
            callNo = LiteOrderReceipt.callNo(request, receipt?.receiptNo),
        )
        return sendToConfiguredPrinter(bytes)
    }

    suspend fun printTicketReceipt(ticket: Ticket): Boolean {
        val credentials = provisioningStore.credentials()
        val store = printStore(creds = credentials)
        val device = PosDevice(credentials?.deviceId ?: EMPTY_UUID, credentials?.storeId ?: EMPTY_UUID)
        return sendToConfiguredPrinter(
            receiptRenderer.renderTicketReceipt(ticket, null, device, store, configuredReceiptDesign()),
        )
    }

    suspend fun printReturnedReceipt(returnedReceipt: ReturnedReceipt): Boolean {
        val credentials = provisioningStore.credentials()
        val store = printStore(creds = credentials)
        val device = PosDevice(credentials?.deviceId ?: EMPTY_UUID, credentials?.storeId ?: EMPTY_UUID)
        return sendToConfiguredPrinter(
            receiptRenderer.renderReturnedReceipt(returnedReceipt, device, store, configuredReceiptDesign()),
        )
    }

    suspend fun printTillClosureSummary(summary: TillClosureSummary): Boolean {
        val credentials = provisioningStore.credentials()
        // Store and device carried on the summary take precedence. Otherwise the credentials' ids
        // are preferred, and the till's own ids fill in when credentials lack them.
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

    fun printerSelection(): PrinterSelection = printerSettings.load()

    fun savePrinterSelection(selection: PrinterSelection) {
        printerSettings.save(selection)
    }

    fun availableReceiptDesigns(): List<ReceiptDesign> = printerSettings.loadReceiptDesigns()

    fun printStore(
        fallbackStoreId: UUID = EMPTY_UUID,
        creds: DeviceCredentials? = provisioningStore.credentials(),
    ): Store = resolvePrintStore(creds, storeInfoStore::byId, fallbackStoreId)

    /**
     * This is resolved from the saved settings on every call, so printing follows the latest
     * selection.
     */
    fun configuredReceiptDesign(): ReceiptDesign = resolveReceiptDesign(
        printerSettings.load(),
        printerSettings.loadReceiptDesigns(),
        SunmiPrinterConnection.isSunmiDevice(),
        HANDHELD_RECEIPT_PAPER_SIZE,
    )

    fun bondedBluetoothPrinters(): List<BondedBluetoothPrinter> =
        BluetoothPrinterConnection.bondedPrinters(appContext)

    fun hasBluetoothConnectPermission(): Boolean =
        Build.VERSION.SDK_INT < 31 ||
            appContext.checkSelfPermission("android.permission.BLUETOOTH_CONNECT") == 0

    suspend fun printThaiCodePageProbe(): Boolean =
        sendToConfiguredPrinter(
            EscPosThaiCodePageProbe.render(EscPos.columnsFor(configuredReceiptDesign().size)),
        )

    suspend fun testConfiguredPrinter(): Boolean {
        val design = configuredReceiptDesign()
        val columns = EscPos.columnsFor(design.size)
        // "Thermal58" is labelled "58mm"; other size names are shown as they are.
        val trimmed = design.size.name.removePrefix("Thermal")
        val paper = if (trimmed == design.size.name) design.size.name else trimmed + "mm"
        return sendToConfiguredPrinter(EscPosPrinterTestSlip.render(design.name, paper, columns))
    }

    suspend fun printOnConfiguredPrinter(data: ByteArray): Boolean = sendToConfiguredPrinter(data)

    private suspend fun sendToConfiguredPrinter(data: ByteArray): Boolean {
        val target = receiptPrinterTarget() ?: return false
        // No configured target means false without contacting the spooler. Only a Printed outcome
        // counts as success.
        return printerSpooler.print(target, listOf(data)) is PrintOutcome.Printed
    }

    private fun configuredPrinter(): PrinterConnection {
        val selection = printerSettings.load()
        return when (resolvePrinterTarget(selection, SunmiPrinterConnection.isSunmiDevice())) {
            // A new connection object is returned for each call.
            PrinterTarget.Sunmi -> SunmiPrinterConnection(appContext)
            PrinterTarget.Bluetooth -> BluetoothPrinterConnection(appContext, selection.bluetoothAddress)
            PrinterTarget.Network -> TcpPrinterConnection(selection.networkAddress)
            PrinterTarget.None -> NoOpPrinterConnection()
        }
    }

    /** Imports the server's setup database; null when the device has no credentials. */
    suspend fun seedFromSetupDatabase(onProgress: (String) -> Unit): Int? {
        // Both credentials and a device id are required. Missing either gives null rather than an
        // error.
        val credentials = provisioningStore.credentials() ?: return null
        // A device id is required as well as the credentials.
        val deviceId = credentials.deviceId ?: return null
        return withContext(Dispatchers.IO) {
            SetupDatabaseSeeder(this@AppContainer).seedFromSetupDatabase(credentials, deviceId, onProgress)
        }
    }

    private fun saleDrainCoordinator(): SaleDrainCoordinator? {
        val credentials = provisioningStore.credentials() ?: return null
        val transport = OkHttpDrainTransport(credentials.baseUrl, credentials.token, http)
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
        // Without credentials or with no designs returned, the saved designs are kept.
        val credentials = provisioningStore.credentials() ?: return
        val designs = ReceiptDesignPullClient(credentials.baseUrl, credentials.token, http).designs() ?: return
        printerSettings.saveReceiptDesigns(designs)
    }

    fun triggerDrain() {
        scope.launch {
            runCatching {
                // The timestamp is the ISO-8601 text of the current offset time. Failures are
                // swallowed, and this returns before the drain finishes.
                saleDrainCoordinator()?.drainAll(drainedAt = OffsetDateTime.now().toString())
            }
        }
    }

    /** Refreshes receipt designs, then drains the outbox; true when the drain didn't fail. */
    suspend fun drainNow(): Boolean {
        // A failed design refresh never blocks the drain. Without credentials the coordinator is
        // null, the drain is skipped, and this still returns true.
        runCatching { refreshReceiptDesigns() }
        return runCatching {
            saleDrainCoordinator()?.drainAll(drainedAt = OffsetDateTime.now().toString())
        }.isSuccess
    }

    suspend fun sendQueuedNow() {
        // Unlike triggerDrain and drainNow, this does not catch failures, so exceptions reach the
        // caller.
        saleDrainCoordinator()?.drainAll(drainedAt = OffsetDateTime.now().toString())
    }

    internal fun kitchenConfigClient(): KitchenConfigClient? {
        val credentials = provisioningStore.credentials() ?: return null
        return KitchenConfigClient(credentials.baseUrl, credentials.token, http)
    }

    internal suspend fun drainKitchenOrders(orders: List<KitchenOrder>) {
        // An empty batch sends nothing. Without credentials the orders are dropped silently here.
        if (orders.isEmpty()) return
        val credentials = provisioningStore.credentials() ?: return
        val transport = OkHttpDrainTransport(credentials.baseUrl, credentials.token, http)
        transport.drain(
            encodeTerminalSyncBatch(requestContext.deviceId ?: EMPTY_UUID, kitchenOrders = orders),
        )
    }

    val kitchenRoutingStore: KitchenRoutingStore by lazy {
        KitchenRoutingStore(
            appContext.getSharedPreferences(
                LiteHost.scoped("coffee", "garnevel.lite.kitchen_routing"),
                Context.MODE_PRIVATE,
            ),
        )
    }

    fun receiptPrinterTarget(): PrinterTargetRef? {
        val selection = printerSettings.load()
        val columns = EscPos.columnsFor(configuredReceiptDesign().size)
        return when (resolvePrinterTarget(selection, SunmiPrinterConnection.isSunmiDevice())) {
            // The built-in printer target carries no address, only the column count.
            PrinterTarget.Sunmi -> PrinterTargetRef(PrinterConnectionType.BuiltIn, columns = columns)
            PrinterTarget.Bluetooth ->
                PrinterTargetRef(PrinterConnectionType.Bluetooth, selection.bluetoothAddress, columns)
            PrinterTarget.Network ->
                PrinterTargetRef(PrinterConnectionType.Network, selection.networkAddress, columns)
            // No printer configured gives null, which callers treat as nothing to print to.
            PrinterTarget.None -> null
        }
    }

    val printerSpooler: PrinterSpooler by lazy {
        PrinterSpooler(
            scope,
            { _ -> configuredPrinter() },
            receiptRenderer.renderPaperCut(),
        )
    }

    /**
     * This holds only the latest failure, since each alert overwrites the previous one. It stays
     * null until the next alert after clearKitchenPrintFailure.
     */
    val kitchenPrintFailure = MutableStateFlow<KitchenPrintFailure?>(null)

    fun clearKitchenPrintFailure() {
        kitchenPrintFailure.value = null
    }

    fun kitchensForRouting(): List<Kitchen> =
        runCatching { kitchenDispatcher.kitchens() }.getOrDefault(emptyList())

    fun bondedKitchenPrinters(): List<BondedPrinterOption> = runCatching {
        // Any error listing bonded devices, such as a missing permission, reads as an empty list.
        BluetoothPrinterConnection.bondedPrinters(appContext).map { BondedPrinterOption(it.name, it.address) }
    }.getOrDefault(emptyList())

    fun hasBuiltInPrinter(): Boolean = SunmiPrinterConnection.isSunmiDevice()

    fun testKitchenPrint(
        routing: KitchenRouting,
        destination: KitchenDestination,
        body: ByteArray,
        onResult: (Boolean) -> Unit,
    ) {
        val target = when (destination) {
            KitchenDestination.ReceiptPrinter -> receiptPrinterTarget()
            is KitchenDestination.Printer -> routing.printer(destination.printerId)?.target
            KitchenDestination.None -> null
        }
        // With no target the failure is reported at once and nothing is queued.
        if (target == null) {
            onResult(false)
            return
        }
        // The result arrives asynchronously through the callback once the spooler finishes the
        // job.
        printerSpooler.submit(target, listOf(body)) { outcome -> onResult(outcome is PrintOutcome.Printed) }
    }

    val kitchenDispatcher: KitchenDispatcher by lazy {
        KitchenDispatcher(
            prefs = appContext.getSharedPreferences(LiteHost.scoped("coffee", "garnevel.lite.prefs"), Context.MODE_PRIVATE),
            scope = scope,
            kitchenTypeFor = { id -> productStore.getById(id)?.kitchenType },
            storeId = { requestContext.storeId ?: EMPTY_UUID },
            fetchKitchens = KitchenListLoader(this)::load,
            fetchPrinterConfigs = PrinterConfigListLoader(this)::load,
            drainKitchenOrders = KitchenOrderDrainer(this)::invoke,
            now = { OffsetDateTime.now() },
            newId = { Uuid7.next() },
            routing = { kitchenRoutingStore.load() },
            receiptTarget = ReceiptPrinterTargetProvider(this)::invoke,
            spooler = printerSpooler,
            onPrintFailed = { station, reason ->
                kitchenPrintFailure.value = KitchenPrintFailure(station, reason)
            },
            language = { languageController.language.value.tag },
            zone = ZoneIdProvider(printZone)::invoke,
        )
    }

    /**
     * This is placed after every eagerly initialized property, kitchenPrintFailure included,
     * because the launched block may run on IO before the constructor returns. Refresh failures
     * are swallowed, and the dispatcher simply starts without fresh kitchen data.
     */
    init {
        scope.launch(Dispatchers.IO) {
            runCatching {
                kitchenDispatcher.refresh()
            }
        }
    }

    fun dispatchToKitchens(ticket: Ticket, tableNo: String?): List<LineItem> =
        kitchenDispatcher.dispatch(ticket, tableNo)
}
