/*
 * Keeps the Settings screen's state in one StateFlow and turns each user action into a container
 * call followed by a matching state update. onAppear reads the server URL, device identity and
 * pending outbox count on the IO dispatcher, then adds printer and receipt-design settings and the
 * bonded printer list. Printer setters first persist a changed copy of the container's printer
 * selection and then mirror it into the state, clearing any earlier test result. Test prints, the
 * server URL save, device reset and sync run as coroutines and report their outcome only through
 * state fields. onAppear should run first, because several actions read values such as the
 * Bluetooth address and receipt design list back from the current state.
 */
package com.garnevel.coffee.lite.ui.settings

import com.garnevel.coffee.lite.AppConfig
import com.garnevel.coffee.lite.AppVersion
import com.garnevel.coffee.lite.di.AppContainer
import com.garnevel.core.appupdate.UpdateController
import com.garnevel.core.fnbui.BondedPrinterOption
import com.garnevel.core.fnbui.KitchenDestination
import com.garnevel.core.fnbui.KitchenRouting
import com.garnevel.core.fnbui.liteorders.LiteFnbOrdersHub
import com.garnevel.core.hardware.SunmiPrinterConnection
import com.garnevel.core.i18n.LanguageController
import com.garnevel.core.model.DeviceResetBlockers
import com.garnevel.core.model.EMPTY_UUID
import com.garnevel.core.model.Kitchen
import com.garnevel.core.model.PaperSize
import com.garnevel.core.model.PosDevice
import com.garnevel.core.model.ThaiTextMode
import com.garnevel.core.posui.printing.PrinterMode
import com.garnevel.core.posui.settings.LiteDeviceIdentity
import com.garnevel.core.posui.settings.LiteSettingsActions
import com.garnevel.core.posui.settings.LiteSettingsState
import com.garnevel.core.posui.settings.LiteSettingsSync
import com.garnevel.core.posui.settings.LiteSyncResult
import com.garnevel.core.posui.settings.PrinterTestStatus
import com.garnevel.core.posui.settings.ServerUrlStatus
import com.garnevel.core.posui.settings.shareShopSourceOf
import com.garnevel.core.posui.shareshop.ShareShopSource
import com.garnevel.core.posui.zoom.ZoomController
import com.garnevel.core.provisioning.BackOfficeLinkTarget
import com.garnevel.core.provisioning.DeviceCredentials

import java.net.URL
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Backs the Settings tab. The server URL field ([LiteSettingsState.serverUrl]) is seeded once
 * when [onAppear] runs; later updates come from typing, [save] and [resetToDefault], never from
 * observing stored preferences. [resetToDefault] only fills in the default URL; [save] persists it.
 */
class SettingsViewModel(private val container: AppContainer) : LiteSettingsActions {
    /**
     * Holds LiteSettingsState defaults, with loaded false, until onAppear copies in stored values.
     */
    private val _state: MutableStateFlow<LiteSettingsState> = MutableStateFlow(LiteSettingsState())
    public val state: StateFlow<LiteSettingsState> = _state.asStateFlow()
    /**
     * Wraps the container's queue send, catalog pull and outbox count; syncNow and readPending
     * both go through it.
     */
    private val sync: LiteSettingsSync =
        LiteSettingsSync(
            scope = container.scope,
            sendQueued = { container.sendQueuedNow() },
            pullCatalog = { container.syncCatalogNow {} },
            countPending = { container.outbox.pendingCount() },
        )
    /**
     * Set while a device reset runs so that a second resetDevice call returns at once; it is
     * cleared in the finally block of that reset.
     */
    private val resetting: AtomicBoolean = AtomicBoolean(false)

    /** Load the saved value into the field. */
    public fun onAppear() {
        // All storage reads share one IO block and come back as a Triple that is destructured into
        // the saved URL, identity and pending count.
        container.scope.launch {
            val (saved, identity, pending) =
                withContext(Dispatchers.IO) {
                    // A null stored base URL falls back to AppConfig.defaultServerUrl, so the
                    // field never opens empty for that reason.
                    val url: String = container.provisioningStore.baseUrl() ?: AppConfig.defaultServerUrl
                    val creds: DeviceCredentials? = container.provisioningStore.credentials()
                    val provisioned: Boolean = container.provisioningStore.isProvisioned()
                    // Prefer the local device row's own name and number; a blank local value is
                    // treated as missing and falls back to the provisioning credentials.
                    val local: PosDevice? = runCatching { container.requestContext.deviceId?.let { container.posDeviceStore.byId(it) } }.getOrNull()
                    // Example: a local name of "  " is blank, so a credentials deviceName of "Bar
                    // 2" is used; if credentials are null as well, the name becomes "".
                    val localName = local?.name?.takeIf { it.isNotBlank() } ?: creds?.deviceName ?: ""
                    val localNo = local?.no?.takeIf { it.isNotBlank() } ?: creds?.deviceNo ?: ""
                    // A device block is built only when the store reports provisioned and
                    // credentials exist; otherwise device is null. A missing deviceId is shown as
                    // "-".
                    val identity =
                        if (provisioned && creds != null) {
                            LiteDeviceIdentity(
                                storeName = creds.storeName ?: "",
                                deviceName = localName,
                                deviceNo = localNo,
                                deviceId = container.requestContext.deviceId?.toString() ?: "-",
                            )
                        } else {
                            null
                        }
                    Triple(
                        url,
                        identity,
                        runCatching { container.outbox.pendingCount() }.getOrNull(),
                    )
                }
            // These reads run after the IO block, on the scope's own dispatcher.
            val printerSelection = container.printerSelection()
            val receiptDesigns = container.availableReceiptDesigns()
            val design = container.configuredReceiptDesign()
            _state.update {
                // A receipt design id equal to EMPTY_UUID is exposed as null rather than as an id.
                it.copy(
                    loaded = true,
                    device = identity,
                    serverUrl = saved,
                    defaultServerUrl = AppConfig.defaultServerUrl,
                    version = AppVersion.full,
                    versionName = AppVersion.semantic,
                    printerMode = printerSelection.mode,
                    bluetoothPrinterAddress = printerSelection.bluetoothAddress,
                    builtInPrinterAvailable = SunmiPrinterConnection.isSunmiDevice(),
                    paperSize = design.size,
                    receiptDesignId = design.receiptDesignId.takeUnless { id -> id == EMPTY_UUID },
                    receiptDesigns = receiptDesigns,
                    thaiTextMode = container.thaiTextMode(),
                    thaiCodePage = printerSelection.thaiCodePage,
                    pendingRecords = pending,
                )
            }
            // Fills the bonded Bluetooth list and the permission flag once the rest of the state
            // is loaded.
            refreshPrinters()
        }
    }

    override fun selectPrinterMode(mode: PrinterMode) {
        // The Bluetooth address is taken from the state, not the stored selection, so switching
        // away from Bluetooth and back keeps the address that was last shown.
        container.savePrinterSelection(
            container.printerSelection().copy(
                mode = mode,
                bluetoothAddress = _state.value.bluetoothPrinterAddress,
            ),
        )
        // Thai text mode is read again after saving, so the state shows whatever value the
        // container gives for the new selection.
        _state.update {
            it.copy(
                printerMode = mode,
                printerTestStatus = PrinterTestStatus.None,
                thaiTextMode = container.thaiTextMode(),
            )
        }
    }

    /**
     * Picking a device also switches the mode to Bluetooth, in storage and in the state.
     */
    override fun selectBluetoothPrinter(address: String) {
        container.savePrinterSelection(
            container.printerSelection().copy(
                mode = PrinterMode.Bluetooth,
                bluetoothAddress = address,
            ),
        )
        _state.update {
            it.copy(printerMode = PrinterMode.Bluetooth, bluetoothPrinterAddress = address, printerTestStatus = PrinterTestStatus.None)
        }
    }

    override fun selectPaperSize(size: PaperSize) {
        container.savePrinterSelection(container.printerSelection().copy(paperSize = size))
        // Any change to the printer setup clears the last test result, since it described the old
        // setup.
        _state.update { it.copy(paperSize = size, printerTestStatus = PrinterTestStatus.None) }
    }

    override fun selectReceiptDesign(receiptDesignId: UUID) {
        val design =
            _state.value.receiptDesigns
                .firstOrNull { it.receiptDesignId == receiptDesignId }
        val selection = container.printerSelection()
        // A stored paper size is kept. With none stored, an id missing from the loaded list pins
        // the current state paper size, while a known design leaves it null. Example: stored null
        // and design found gives null; stored null and design unknown gives the state's size.
        val fallbackPaper = selection.paperSize ?: if (design == null) _state.value.paperSize else null
        container.savePrinterSelection(
            selection.copy(
                receiptDesignId = receiptDesignId,
                paperSize = fallbackPaper,
            ),
        )
        _state.update {
            it.copy(
                receiptDesignId = receiptDesignId,
                paperSize = container.configuredReceiptDesign().size,
                printerTestStatus = PrinterTestStatus.None,
            )
        }
    }

    override fun refreshPrinters() {
        // Without the Bluetooth connect permission the list stays empty and the flag asks for the
        // permission; bonded devices are not queried.
        val needsPermission = !container.hasBluetoothConnectPermission()
        val devices =
            if (needsPermission) {
                emptyList()
            } else {
                container.bondedBluetoothPrinters()
            }
        _state.update {
            it.copy(bluetoothPrinters = devices, bluetoothPermissionRequired = needsPermission)
        }
    }

    override fun testPrinter() {
        // Returns while the status is Testing. printThaiCodePageTest checks the same status, so a
        // tap during either print is ignored.
        if (_state.value.printerTestStatus == PrinterTestStatus.Testing) return
        _state.update { it.copy(printerTestStatus = PrinterTestStatus.Testing) }
        container.scope.launch {
            val ok: Result<Boolean> = runCatching { withContext(Dispatchers.IO) { container.testConfiguredPrinter() } }
            // An exception gives Failed, true gives Success, and false gives Unavailable.
            val status: PrinterTestStatus =
                when {
                    ok.isFailure -> {
                        PrinterTestStatus.Failed
                    }

                    ok.getOrDefault(false) -> {
                        PrinterTestStatus.Success
                    }

                    else -> {
                        PrinterTestStatus.Unavailable
                    }
                }
            _state.update { it.copy(printerTestStatus = status) }
        }
    }

    override fun selectThaiTextMode(mode: ThaiTextMode) {
        // thaiTextModeChosen marks the mode as picked by the user in the stored selection.
        container.savePrinterSelection(container.printerSelection().copy(thaiTextMode = mode, thaiTextModeChosen = true))
        _state.update { it.copy(thaiTextMode = mode, printerTestStatus = PrinterTestStatus.None) }
    }

    override fun selectThaiCodePage(page: Int) {
        container.savePrinterSelection(container.printerSelection().copy(thaiCodePage = page))
        _state.update { it.copy(thaiCodePage = page, printerTestStatus = PrinterTestStatus.None) }
    }

    override fun printThaiCodePageTest() {
        if (_state.value.printerTestStatus == PrinterTestStatus.Testing) return
        _state.update { it.copy(printerTestStatus = PrinterTestStatus.Testing) }
        container.scope.launch {
            // Uses the same result mapping as testPrinter but prints the code page probe instead.
            val ok: Result<Boolean> = runCatching { withContext(Dispatchers.IO) { container.printThaiCodePageProbe() } }
            val status: PrinterTestStatus =
                when {
                    ok.isFailure -> {
                        PrinterTestStatus.Failed
                    }

                    ok.getOrDefault(false) -> {
                        PrinterTestStatus.Success
                    }

                    else -> {
                        PrinterTestStatus.Unavailable
                    }
                }
            _state.update { it.copy(printerTestStatus = status) }
        }
    }

    override fun onServerUrlChange(value: String) {
        // Only edits the field; nothing is stored until save.
        _state.update { it.copy(serverUrl = value) }
    }

    override fun save() {
        // Whitespace is trimmed before checking, but trailing slashes are dropped only in the
        // stored value; the field keeps them. Example: a URL typed with a trailing "/" is stored
        // without it.
        val url = _state.value.serverUrl.trim()
        if (url.isEmpty() || !isValidUrl(url)) {
            _state.update { it.copy(serverUrlStatus = ServerUrlStatus.Invalid) }
            return
        }
        container.scope.launch {
            withContext(Dispatchers.IO) { container.provisioningStore.setBaseUrl(url.trimEnd('/')) }
            // Saved is set only after the IO write returns.
            _state.update { it.copy(serverUrlStatus = ServerUrlStatus.Saved) }
        }
    }

    override fun resetToDefault() {
        _state.update {
            it.copy(
                serverUrl = AppConfig.defaultServerUrl,
                serverUrlStatus = ServerUrlStatus.ResetToDefault,
            )
        }
    }

    /**
     * Any exception from container.resetBlockers is returned as null.
     */
    override suspend fun readResetBlockers(): DeviceResetBlockers? =
        withContext(Dispatchers.IO) {
            runCatching { container.resetBlockers() }.getOrElse {
                null
            }
        }

    override fun resetDevice() {
        // Only the call that flips false to true goes on; concurrent calls return without
        // launching.
        if (!resetting.compareAndSet(false, true)) return
        _state.update { it.copy(resetFailed = false) }
        container.scope.launch {
            try {
                withContext(Dispatchers.IO) {
                    // The local wipe is passed to the store's reset as a lambda, so the store
                    // decides when it runs.
                    container.provisioningStore.reset { container.wipeLocalData() }
                }
                // deviceReset stays true until onDeviceResetHandled clears it, and it is set
                // before the relaunch request.
                _state.update { it.copy(deviceReset = true) }
                container.relaunchAfterReset()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // Other exceptions only set resetFailed; the reset flag is still cleared below.
                _state.update { it.copy(resetFailed = true) }
            } finally {
                // Runs after success, failure or cancellation, so a failed reset can be started
                // again.
                resetting.set(false)
            }
        }
    }

    public fun onDeviceResetHandled() {
        _state.update { it.copy(deviceReset = false) }
    }

    /**
     * A null URL from the container becomes an empty string.
     */
    override fun backOfficeUrl(): String = container.backOfficeProductsUrl().orEmpty()

    override fun backOfficeLinkTarget(): BackOfficeLinkTarget? =
        BackOfficeLinkTarget.of(container.provisioningStore.credentials(), "/inventories/products")

    override fun shareShopSource(): ShareShopSource? = shareShopSourceOf(backOfficeLinkTarget())

    private fun isValidUrl(url: String): Boolean =
        runCatching {
            val parsed = URL(url)
            parsed.protocol == "http" || parsed.protocol == "https"
        }.getOrDefault(false)

    // ---- Kitchen printing & routing ----

    /** Kitchens offered by the routing picker. */
    public fun kitchensForRouting(): List<Kitchen> = container.kitchensForRouting()

    /** The persisted kitchen → printer assignments. */
    public fun kitchenRouting(): KitchenRouting = container.kitchenRoutingStore.load()

    /** Bonded Bluetooth printers offered as dedicated kitchen-receipt targets. */
    public fun bondedKitchenPrinters(): List<BondedPrinterOption> = container.bondedKitchenPrinters()

    /** Whether the unit has a built-in printer head selectable as a routing destination. */
    public fun hasBuiltInPrinter(): Boolean = container.hasBuiltInPrinter()

    /** Whether a receipt printer target is available. */
    public fun hasReceiptPrinter(): Boolean = container.receiptPrinterTarget() != null

    /** Persist the routing and notify the kitchen dispatcher. */
    public fun saveKitchenRouting(routing: KitchenRouting) {
        // The routing is written to the store before the dispatcher is told it changed.
        container.kitchenRoutingStore.save(routing)
        container.kitchenDispatcher.routingChanged()
        // a printer change can strand a kept-open socket on the old device — close them all.
        container.scope.launch { container.printerSpooler.closeAll() }
    }

    /** Print a test ticket on the given kitchen destination and report whether it worked. */
    public fun testKitchenPrint(
        routing: KitchenRouting,
        destination: KitchenDestination,
        body: ByteArray,
        onResult: (Boolean) -> Unit,
    ) {
        // Passes straight to the container, which reports through onResult.
        container.testKitchenPrint(routing, destination, body, onResult)
    }

    /**
     * Reports raw printing as supported in every case.
     */
    override val canPrintRaw: Boolean get() = true

    /**
     * The container's print runs on the IO dispatcher; its Boolean is returned as is.
     */
    override suspend fun printRaw(data: ByteArray): Boolean =
        withContext(Dispatchers.IO) { container.printOnConfiguredPrinter(data) }

    override suspend fun onShopCountryChanged() {
        container.refreshShopCountryNow()
    }

    override suspend fun syncNow(): LiteSyncResult {
        // A non-null imported result means catalog data arrived. Receipt designs are reloaded
        // then, and syncGeneration is raised by one so observers can tell a new import happened.
        val result: LiteSyncResult = sync.run()
        if (result.imported != null) {
            val receiptDesigns = container.availableReceiptDesigns()
            val design = container.configuredReceiptDesign()
            _state.update {
                it.copy(
                    paperSize = design.size,
                    receiptDesignId = design.receiptDesignId.takeUnless { id -> id == EMPTY_UUID },
                    receiptDesigns = receiptDesigns,
                    syncGeneration = it.syncGeneration + 1,
                )
            }
        }
        // The pending count is updated after every sync, whether or not anything was imported.
        _state.update { it.copy(pendingRecords = result.pendingAfter) }
        return result
    }

    /**
     * Reads the count without touching the state; showPending lets the caller publish it.
     */
    public suspend fun readPending(): Long? = sync.pendingRecords()

    public fun showPending(count: Long?) {
        _state.update { it.copy(pendingRecords = count) }
    }

    /**
     * This and the getters below read the container's property on each access; they hold no copy
     * of their own.
     */
    public val languageController: LanguageController get() = container.languageController

    public val zoomController: ZoomController get() = container.zoomController

    public val online: StateFlow<Boolean> get() = container.connectivityMonitor.online

    public val liteOrders: LiteFnbOrdersHub get() = container.liteOrders

    public val updateController: UpdateController get() = container.updateController
}
