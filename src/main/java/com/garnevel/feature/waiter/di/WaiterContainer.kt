package com.garnevel.feature.waiter.di

import android.content.Context
import com.garnevel.core.appupdate.PackageInstallerApkInstaller
import com.garnevel.core.appupdate.SharedPreferencesUpdateReminderStore
import com.garnevel.core.appupdate.UpdateChecker
import com.garnevel.core.appupdate.UpdateController
import com.garnevel.core.appupdate.UpdateDownloader
import com.garnevel.core.appupdate.relaunchFromScratch
import com.garnevel.core.data.AddOnStore
import com.garnevel.core.data.CategoryStore
import com.garnevel.core.data.CustomerStore
import com.garnevel.core.data.EmployeeStore
import com.garnevel.core.data.LocalDataWiper
import com.garnevel.core.data.MirrorDatabase
import com.garnevel.core.data.PricingStore
import com.garnevel.core.data.ProductStore
import com.garnevel.core.data.SetupDatabaseImporter
import com.garnevel.core.data.SqlitePricingDataSource
import com.garnevel.core.data.VarianceStore
import com.garnevel.core.data.db.GarneVelDatabase
import com.garnevel.core.designsystem.components.PinAttemptLimiter
import com.garnevel.core.fnbui.BondedPrinterOption
import com.garnevel.core.fnbui.CounterGoods
import com.garnevel.core.fnbui.KitchenDestination
import com.garnevel.core.fnbui.KitchenPrintFailure
import com.garnevel.core.fnbui.KitchenRouting
import com.garnevel.core.fnbui.KitchenRoutingStore
import com.garnevel.core.fnbui.employeesForStore
import com.garnevel.core.fnbui.untaggedKitchenType
import com.garnevel.core.hardware.BluetoothPrinterConnection
import com.garnevel.core.hardware.PrintOutcome
import com.garnevel.core.hardware.PrinterSpooler
import com.garnevel.core.hardware.SunmiPrinterConnection
import com.garnevel.core.i18n.LanguageController
import com.garnevel.core.litehost.LiteHost
import com.garnevel.core.model.DemoRosterRow
import com.garnevel.core.model.DiningTable
import com.garnevel.core.model.EMPTY_UUID
import com.garnevel.core.model.Employee
import com.garnevel.core.model.Kitchen
import com.garnevel.core.model.PaperSize
import com.garnevel.core.model.PrinterConnectionType
import com.garnevel.core.model.PrinterTargetRef
import com.garnevel.core.model.SalesTill
import com.garnevel.core.model.SalesTillStatus
import com.garnevel.core.model.SeatingOption
import com.garnevel.core.model.Store
import com.garnevel.core.model.TableSession
import com.garnevel.core.model.ThaiTextMode
import com.garnevel.core.provisioning.ProvisioningClient
import com.garnevel.core.provisioning.ProvisioningStore
import com.garnevel.core.provisioning.RequestContext
import com.garnevel.core.provisioning.isDemoSignInAllowed
import com.garnevel.core.provisioning.kitchenstock.WatchedStockController
import com.garnevel.core.setupui.SetupCodeViewModel
import com.garnevel.core.wire.JsonCodec
import com.garnevel.feature.checkout.TicketNumberGenerator
import com.garnevel.feature.checkout.TillNumberGenerator
import com.garnevel.feature.pricing.ProductPriceResolver
import com.garnevel.feature.printing.EscPos
import com.garnevel.feature.printing.EscPosPrinterTestSlip
import com.garnevel.feature.waiter.WaiterAppConfig
import com.garnevel.feature.waiter.data.AndroidSecureStore
import com.garnevel.feature.waiter.data.createDatabase
import com.garnevel.feature.waiter.domain.resolveWaiterPin
import com.garnevel.feature.waiter.net.DiningTableClient
import com.garnevel.feature.waiter.net.EmployeeClient
import com.garnevel.feature.waiter.net.KitchenClient
import com.garnevel.feature.waiter.net.KitchenDispatchClient
import com.garnevel.feature.waiter.net.LineItemClient
import com.garnevel.feature.waiter.net.PrinterConfigClient
import com.garnevel.feature.waiter.net.SeatingOptionClient
import com.garnevel.feature.waiter.net.StoreClient
import com.garnevel.feature.waiter.net.TableEventClient
import com.garnevel.feature.waiter.net.TableSessionClient
import com.garnevel.feature.waiter.net.TicketWriteClient
import com.garnevel.feature.waiter.printing.WaiterBillPrinter
import com.garnevel.feature.waiter.printing.WaiterChitPrinter
import com.garnevel.feature.waiter.printing.WaiterPrinterSettings
import com.garnevel.feature.waiter.ui.floor.FloorViewModel
import com.garnevel.feature.waiter.ui.order.OrderViewModel
import com.garnevel.feature.waiter.ui.pin.WaiterPinViewModel
import com.garnevel.feature.waiter.ui.seat.SeatViewModel
import com.garnevel.feature.waiter.ui.settings.SettingsViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import org.json.JSONArray
import java.time.LocalDate
import java.time.OffsetDateTime
import java.util.UUID

/**
 * The waiter feature's manual dependency container. The hosting mode builds one from its
 * [context] (a per-mode storage namespace in the combined install) and the app's [config]; it
 * wires provisioning, the waiter's REST clients, the local mirror, printing and the selection the
 * floor, seat and order screens share.
 */
class WaiterContainer(
    context: Context,
    val config: WaiterAppConfig,
) {
    /** Kept as the application context, so the container never holds an Activity. */
    internal val appContext: Context = context.applicationContext

    /** Process-wide coroutine scope, owned by the container. */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /** Shared `OkHttpClient` for every waiter client. */
    internal val http: OkHttpClient = OkHttpClient()

    /** One secure store backs both [provisioningStore] and [requestContext]. */
    private val secureStore = AndroidSecureStore(appContext)

    val provisioningStore: ProvisioningStore = ProvisioningStore(secureStore)

    val requestContext: RequestContext = RequestContext(secureStore)

    private val provisioningClient = ProvisioningClient(http)

    /** Display language, seeded with the provisioned language on first read. */
    val languageController: LanguageController by lazy {
        LanguageController(appContext, config.languagePrefs).also {
            it.applyProvisionedLanguage(provisioningStore.language())
        }
    }

    private val _country = MutableStateFlow(requestContext.country)

    /** The tenant's country; currency symbol and tax label follow it. */
    val country: StateFlow<String?> = _country.asStateFlow()

    /** The host's shared update controller, else one built from [config]. */
    val updateController: UpdateController by lazy {
        LiteHost.sharedUpdateController() ?: UpdateController(
            scope = scope,
            checker = UpdateChecker(http, config.manifestUrl),
            downloader = UpdateDownloader(http),
            installer = PackageInstallerApkInstaller(appContext),
            installedVersionCode = config.installedVersionCode,
            downloadDir = appContext.cacheDir,
            reminderStore = SharedPreferencesUpdateReminderStore(appContext),
            distribution = config.distribution,
        )
    }

    // region Local mirror.

    private val mirrorDatabase: MirrorDatabase by lazy { createDatabase(appContext) }
    private val db: GarneVelDatabase by lazy { mirrorDatabase.database }

    val productStore: ProductStore by lazy { ProductStore(db) }
    val employeeStore: EmployeeStore by lazy { EmployeeStore(db) }
    private val customerStore: CustomerStore by lazy { CustomerStore(db) }
    private val pricingStore: PricingStore by lazy { PricingStore(db) }
    private val categoryStore: CategoryStore by lazy { CategoryStore(db) }

    /** Variance masters the options sheet names its pickers from. */
    val varianceMenu: VarianceStore by lazy { VarianceStore(db) }

    /** Add-on masters the options sheet names its pickers from. */
    val addOnMenu: AddOnStore by lazy { AddOnStore(db) }

    /** The shared price resolver over the mirrored pricing rules. */
    val priceResolver: ProductPriceResolver by lazy {
        ProductPriceResolver(SqlitePricingDataSource(pricingStore, customerStore), { OffsetDateTime.now() })
    }

    internal val setupDatabaseImporter: SetupDatabaseImporter by lazy {
        SetupDatabaseImporter(
            db = db,
            productStore = productStore,
            customerStore = customerStore,
            employeeStore = employeeStore,
            varianceStore = varianceMenu,
            addOnStore = addOnMenu,
            pricingStore = pricingStore,
            categoryStore = categoryStore,
        )
    }

    /** Wipes every mirrored row; returns the wiped table names. */
    fun wipeLocalData(): List<String> = LocalDataWiper.wipe(mirrorDatabase.driver)

    /**
     * Seeds the mirror from the store's setup database; `null` without credentials or a device
     * id.
     */
    suspend fun seedFromSetupDatabase(onProgress: (String) -> Unit): Int? {
        val creds = provisioningStore.credentials() ?: return null
        val deviceId = creds.deviceId ?: return null
        return withContext(Dispatchers.IO) { seedFromSetupDatabase(creds, this@WaiterContainer, onProgress, deviceId) }
    }

    /** Downloads the setup database again; the number of products loaded. */
    suspend fun syncCatalogNow(): Int =
        seedFromSetupDatabase {} ?: throw IllegalStateException("Device is not provisioned.")

    /** The back office's products page for this server, or null while unprovisioned. */
    fun backOfficeProductsUrl(): String? =
        provisioningStore.credentials()?.baseUrl?.trimEnd('/')?.let { "$it/products" }

    // endregion

    // region Provisioning.

    /** A fresh setup-code view model; a confirmed code refreshes the tenant and seeds the menu. */
    fun setupViewModel(): SetupCodeViewModel =
        SetupCodeViewModel(
            scope,
            provisioningClient,
            provisioningStore,
            config.defaultServerUrl,
            setOf(config.terminalMode),
            onConfirmed = { _, progress ->
                refreshTenantContext()
                runCatching { seedFromSetupDatabase(progress) ?: 0 }
                    .fold({ "Setup complete -- $it products" }, { "Setup complete (menu will sync shortly)" })
            },
        )

    /** Pushes the provisioned tenant's country into [country] and drops the cached store. */
    fun refreshTenantContext() {
        _country.value = requestContext.country
        store.value = null
    }

    /**
     * Makes sure the tenant context matches the provisioning: re-reads the country and, once per
     * store, loads the store's service settings (F&B mode, takeaway, seating form) in the
     * background.
     */
    fun ensureTenantContext() {
        _country.value = requestContext.country
        val storeId = requestContext.storeId ?: return
        if (store.value?.storeId == storeId) return
        val creds = provisioningStore.credentials() ?: return
        scope.launch {
            StoreClient(creds.baseUrl, creds.token, http).get(storeId).onSuccess { store.value = it }
        }
    }

    /** Wipes nothing itself: forgets the in-memory session and restarts the app from its launcher. */
    fun relaunchAfterReset() {
        signOutWaiter()
        selectedTable = null
        selectedSession = null
        relaunchFromScratch(appContext)
    }

    // endregion

    // region Store settings.

    /** The provisioned store, once loaded by [ensureTenantContext]. */
    private val store = MutableStateFlow<Store?>(null)

    /** Whether the store takes takeaway orders. */
    val takeawayEnabled: StateFlow<Boolean> =
        store.map { it?.takeawayEnabled ?: false }.stateIn(scope, SharingStarted.Eagerly, false)

    /** Whether a table tap seats at once, skipping the seating form. */
    val skipSeatingForm: StateFlow<Boolean> =
        store.map { it?.skipSeatingForm ?: false }.stateIn(scope, SharingStarted.Eagerly, false)

    /** Whether the store's F&B mode conflicts with this flavor; null until the store is known. */
    val fnbModeMismatch: StateFlow<Boolean?> =
        store.map { s -> s?.let { config.flavor.conflictsWith(it.fnbMode) } }
            .stateIn(scope, SharingStarted.Eagerly, null)

    private var cachedSeatingOptions: List<SeatingOption> = emptyList()

    /** The store's seating options, as last loaded. */
    fun seatingOptions(): List<SeatingOption> = cachedSeatingOptions

    /** Reloads the seating options; a failure keeps the cached ones. */
    suspend fun refreshSeatingOptions() {
        val creds = provisioningStore.credentials() ?: return
        SeatingOptionClient(creds.baseUrl, creds.token, http).list()
            .onSuccess { cachedSeatingOptions = it }
    }

    // endregion

    // region REST clients, built per call from the current credentials; null while unprovisioned.

    private inline fun <T> client(build: (String, String) -> T): T? {
        val creds = provisioningStore.credentials() ?: return null
        return build(creds.baseUrl, creds.token)
    }

    fun diningTableClient(): DiningTableClient? = client { u, t -> DiningTableClient(u, t, http) }
    fun tableSessionClient(): TableSessionClient? = client { u, t -> TableSessionClient(u, t, http) }
    fun employeeClient(): EmployeeClient? = client { u, t -> EmployeeClient(u, t, http) }
    fun kitchenClient(): KitchenClient? = client { u, t -> KitchenClient(u, t, http) }
    fun kitchenDispatchClient(): KitchenDispatchClient? = client { u, t -> KitchenDispatchClient(u, t, http) }
    fun lineItemClient(): LineItemClient? = client { u, t -> LineItemClient(u, t, http) }
    fun printerConfigClient(): PrinterConfigClient? = client { u, t -> PrinterConfigClient(u, t, http) }
    fun ticketWriteClient(): TicketWriteClient? = client { u, t -> TicketWriteClient(u, t, http) }
    fun tableEventClient(): TableEventClient? = client { u, t -> TableEventClient(u, t, http) }

    // endregion

    // region Waiter sign-in.

    /** The signed-in waiter; null on the PIN screen. */
    @Volatile
    var currentWaiter: Employee? = null
        private set

    /** The store's employees, as last listed by the floor or the roster refresh. */
    val employees = MutableStateFlow<List<Employee>>(emptyList())

    fun signInWaiter(waiter: Employee) {
        currentWaiter = waiter
    }

    fun signOutWaiter() {
        currentWaiter = null
    }

    /** The waiter with [pin] in the cached roster of this store, or null. */
    suspend fun findWaiterByPin(pin: String): Employee? =
        withContext(Dispatchers.IO) { resolveWaiterPin(employeeStore.all(), pin, requestContext.storeId) }

    suspend fun hasEmployeeRoster(): Boolean = withContext(Dispatchers.IO) { employeeStore.count() > 0 }

    /**
     * Pulls the employee list into the cache and retires the employees the server lists as
     * discontinued. Throws when the server can't be reached.
     */
    suspend fun refreshEmployeeRoster() {
        val client = employeeClient() ?: return
        val remote = RemoteRosterFetch(client).load()
        withContext(Dispatchers.IO) {
            RosterRefresh(employeesForStore(remote, requestContext.storeId), this@WaiterContainer).run()
            RosterMerge(employeeStore.all(), client, this@WaiterContainer).run()
            employees.value = employeeStore.all()
        }
    }

    /** The demo roster shown under the PIN pad; null when demo sign-in isn't allowed. */
    fun demoRoster(): (suspend () -> List<DemoRosterRow>)? {
        if (!isDemoSignInAllowed(provisioningStore.tenantStatus(), false)) return null
        return { withContext(Dispatchers.IO) { DemoRosterLoader(this@WaiterContainer).load() } }
    }

    /** Five wrong PINs lock the pad for 30 s. */
    val pinViewModel: WaiterPinViewModel by lazy {
        WaiterPinViewModel(
            scope,
            PinAttemptLimiter(),
            PinLookup(this)::invoke,
            PinSignIn(this)::invoke,
            PinRosterRefresh(this)::invoke,
            PinRosterCheck(this)::invoke,
        )
    }

    // endregion

    // region Floor selection shared by the floor, seat and order screens.

    @Volatile
    var selectedTable: DiningTable? = null

    @Volatile
    var selectedSession: TableSession? = null

    /** The store's takeaway table, from the latest floor load. */
    @Volatile
    var takeawayTable: DiningTable? = null

    /** A takeaway order started on the floor that has no session yet. */
    @Volatile
    var takeawayProvisional: Boolean = false

    internal val floorViewModel: FloorViewModel by lazy { FloorViewModel(this) }

    fun newSeatViewModel(): SeatViewModel = SeatViewModel(this)

    fun newOrderViewModel(): OrderViewModel = OrderViewModel(this)

    val settingsViewModel: SettingsViewModel by lazy { SettingsViewModel(this) }

    /** Process-wide hardware barcode-scan sink; null while no screen takes scans. */
    @Volatile
    var hardwareScanSink: ((String) -> Unit)? = null

    // endregion

    // region Tickets.

    private val ticketPrefs by lazy {
        appContext.getSharedPreferences(LiteHost.scoped("waiter", "garnevel.waiter.tickets"), Context.MODE_PRIVATE)
    }

    /**
     * The device's waiter till for today: not a cash till, only the scope its ticket numbers and
     * lines are stamped with.
     */
    val waiterTill: SalesTill
        get() {
            val deviceId = requestContext.deviceId ?: EMPTY_UUID
            val today = LocalDate.now()
            return SalesTill(
                salesTillId = deviceId,
                storeId = requestContext.storeId ?: EMPTY_UUID,
                deviceId = deviceId,
                no = TillNumberGenerator.scopePrefix(deviceId, today),
                status = SalesTillStatus.Open,
                date = today,
            )
        }

    /** The next ticket number of today's waiter till; the last one issued is kept across restarts. */
    @Synchronized
    fun nextTicketNo(): String {
        val till = waiterTill
        val next = TicketNumberGenerator.createScopedNumberFromMax(till, ticketPrefs.getString(KEY_LAST_TICKET, null))
        ticketPrefs.edit().putString(KEY_LAST_TICKET, next).apply()
        return next
    }

    /** Products of [productIds] that the counter's other-goods keypad serves. */
    suspend fun counterGoodsIds(productIds: List<UUID>): Set<UUID> = withContext(Dispatchers.IO) {
        val products = productIds.distinct().mapNotNull { productStore.getById(it) }
        CounterGoods.productIds(products, categoryStore.all())
    }

    // endregion

    // region Kitchens.

    private val kitchenPrefs by lazy {
        appContext.getSharedPreferences(LiteHost.scoped("waiter", "garnevel.waiter.kitchens"), Context.MODE_PRIVATE)
    }

    /** The local kitchen routing. */
    val kitchenRoutingStore: KitchenRoutingStore by lazy {
        KitchenRoutingStore(
            appContext.getSharedPreferences(LiteHost.scoped("waiter", "garnevel.waiter.kitchen_routing"), Context.MODE_PRIVATE),
        )
    }

    /** Keeps [all] as the cached kitchen list. */
    fun rememberKitchens(all: List<Kitchen>) {
        kitchenPrefs.edit().putString(KEY_KITCHENS, JSONArray(all.map(JsonCodec::encodeKitchen)).toString()).apply()
    }

    /** The kitchens as last remembered. */
    fun cachedKitchens(): List<Kitchen> {
        val raw = kitchenPrefs.getString(KEY_KITCHENS, null) ?: return emptyList()
        return runCatching {
            val array = JSONArray(raw)
            (0 until array.length()).mapNotNull { JsonCodec.decodeKitchen(array.getString(it)) }
        }.getOrDefault(emptyList())
    }

    /** Lists the kitchens from the server and remembers them; throws when that fails. */
    suspend fun refreshKitchens(): List<Kitchen> {
        val client = kitchenClient() ?: return emptyList()
        val list = client.list().getOrThrow()
        rememberKitchens(list)
        return list
    }

    /** The kitchen type untagged lines fall back to under the current routing, or null. */
    suspend fun fallbackKitchenType(): String? =
        untaggedKitchenType(kitchenRoutingStore.load(), cachedKitchens())

    // endregion

    // region Printing.

    internal val printerSettings: WaiterPrinterSettings by lazy { WaiterPrinterSettings(appContext) }

    fun paperSize(): PaperSize = printerSettings.paperSize()

    /** The saved Thai text mode, else the device default. */
    fun thaiTextMode(): ThaiTextMode =
        printerSettings.thaiTextMode(if (SunmiPrinterConnection.isSunmiDevice()) ThaiTextMode.Picture else ThaiTextMode.DEFAULT)

    /** Bills and chits go to the device's own printer, at the chosen paper width. */
    fun receiptPrinterTarget(): PrinterTargetRef =
        PrinterTargetRef(PrinterConnectionType.BuiltIn, columns = EscPos.columnsFor(paperSize()))

    /** The print spooler; each job opens the printer its target names. */
    val printerSpooler: PrinterSpooler by lazy {
        PrinterSpooler(scope, PrinterConnectionFactory(this)::create, EscPos.PAPER_CUT)
    }

    val billPrinter: WaiterBillPrinter by lazy { WaiterBillPrinter(BillPrinterReceiptTarget(this), printerSpooler) }

    /** The latest kitchen-print failure, shown until cleared. */
    val kitchenPrintFailure = MutableStateFlow<KitchenPrintFailure?>(null)

    fun clearKitchenPrintFailure() {
        kitchenPrintFailure.value = null
    }

    val chitPrinter: WaiterChitPrinter by lazy {
        WaiterChitPrinter(
            routing = { kitchenRoutingStore.load() },
            receiptTarget = ChitPrinterReceiptTarget(this),
            spooler = printerSpooler,
            fetchConfigs = ChitPrinterConfigs(this)::load,
            onPrintFailed = { station, reason -> kitchenPrintFailure.value = KitchenPrintFailure(station, reason) },
            language = { languageController.language.value.tag },
        )
    }

    /** Prints a test slip naming the paper width; true when it printed. */
    suspend fun testPrint(): Boolean {
        val size = paperSize()
        val slip = EscPosPrinterTestSlip.render(config.terminalMode, size.name.removePrefix("Thermal") + "mm", EscPos.columnsFor(size))
        return printerSpooler.print(receiptPrinterTarget(), listOf(slip)) is PrintOutcome.Printed
    }

    fun bondedKitchenPrinters(): List<BondedPrinterOption> =
        runCatching {
            BluetoothPrinterConnection.bondedPrinters(appContext).map { BondedPrinterOption(it.name, it.address) }
        }.getOrDefault(emptyList())

    fun hasBuiltInPrinter(): Boolean = SunmiPrinterConnection.isSunmiDevice()

    /** Prints [body] on [destination]; reports false at once when it has no printer. */
    fun testKitchenPrint(
        routing: KitchenRouting,
        destination: KitchenDestination,
        body: ByteArray,
        onResult: (Boolean) -> Unit,
    ) {
        val ref = when (destination) {
            KitchenDestination.ReceiptPrinter -> receiptPrinterTarget()
            is KitchenDestination.Printer -> routing.printer(destination.printerId)?.target
            KitchenDestination.None -> null
        }
        if (ref == null) {
            onResult(false)
            return
        }
        printerSpooler.submit(ref, listOf(body)) { outcome -> onResult(outcome is PrintOutcome.Printed) }
    }

    // endregion

    /** The watched dishes' stock, fetched from the kitchen-stock service. */
    internal val watchedStock: WatchedStockController by lazy {
        WatchedStockController(fetch = { fetchWatchedStock(this) ?: throw IllegalStateException("Device is not provisioned.") })
    }

    private companion object {
        const val KEY_LAST_TICKET = "last_ticket_no"
        const val KEY_KITCHENS = "kitchens"
    }
}
