/*
 * Backs the Lite settings screen with one LiteSettingsState flow, turning each screen action into
 * a write on the AppContainer's stores and then copying the result into that state. onAppear reads
 * the stored values off the main thread, publishes them, and then refreshes the Bluetooth printer
 * list. Each printer selector reads the saved selection, copies in the changed fields, saves it,
 * and clears the last printer test result. Slow work (printer tests, URL save, device reset, sync)
 * runs on the container scope. A Testing status keeps printer tests from overlapping, and an
 * AtomicBoolean does the same for resets, while syncNow runs through a LiteSettingsSync built from
 * the container's queue drain, catalog refresh and pending count.
 */
package com.garnevel.mixedrice.lite.ui.settings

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
import com.garnevel.mixedrice.lite.AppConfig
import com.garnevel.mixedrice.lite.AppVersion
import com.garnevel.mixedrice.lite.di.AppContainer
import java.net.URL
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Settings screen backing state, loaded when the screen appears.
 */
class SettingsViewModel(
    private val container: AppContainer,
) : LiteSettingsActions {
    /**
     * Every change goes through update with copy, so a coroutine that writes one group of fields
     * keeps the fields that other actions wrote.
     */
    private val _state = MutableStateFlow(LiteSettingsState())
    val state: StateFlow<LiteSettingsState> = _state.asStateFlow()

    val liteOrders: LiteFnbOrdersHub get() = container.liteOrders

    val languageController: LanguageController
        get() = container.languageController

    val zoomController: ZoomController
        get() = container.zoomController

    val updateController: UpdateController
        get() = container.updateController

    val online: StateFlow<Boolean> get() = container.connectivityMonitor.online

    /**
     * Always true for this screen, so raw printing through printRaw is offered.
     */
    override val canPrintRaw: Boolean get() = true

    fun kitchensForRouting(): List<Kitchen> =
        container.kitchensForRouting()

    fun kitchenRouting(): KitchenRouting = container.kitchenRoutingStore.load()

    fun bondedKitchenPrinters(): List<BondedPrinterOption> = container.bondedKitchenPrinters()

    fun hasBuiltInPrinter(): Boolean = container.hasBuiltInPrinter()

    fun hasReceiptPrinter(): Boolean = container.receiptPrinterTarget() != null

    fun saveKitchenRouting(routing: KitchenRouting) {
        container.kitchenRoutingStore.save(routing)
        // The dispatcher is told only after the store holds the new routing.
        container.kitchenDispatcher.routingChanged()
        // Close open printer connections so the next ticket follows the new routing.
        container.scope.launch { container.printerSpooler.closeAll() }
    }

    fun testKitchenPrint(
        routing: KitchenRouting,
        destination: KitchenDestination,
        body: ByteArray,
        onResult: (Boolean) -> Unit,
    ) = container.testKitchenPrint(routing, destination, body, onResult)

    /** Pending count for the sync card. The full sync is [syncNow]; this is
     *  the cheap display read. */
    suspend fun readPending(): Long? = sync.pendingRecords()

    /**
     * Pairs with readPending: the caller reads the count in a coroutine and then pushes it here,
     * and a null count is stored as is.
     */
    fun showPending(count: Long?) {
        _state.update { it.copy(pendingRecords = count) }
    }

    /** Load all settings values. Store reads run on [Dispatchers.IO]. */
    fun onAppear() {
        // Runs on the container scope rather than a screen scope, and all store reads are grouped
        // into one IO block that hands back a Triple.
        container.scope.launch {
            val (serverUrl, currentDevice, pending) = withContext(Dispatchers.IO) {
                // Only a null base URL falls back to the default; a stored blank string is kept.
                val serverUrl = container.provisioningStore.baseUrl()
                    ?: AppConfig.defaultServerUrl
                val creds = container.provisioningStore.credentials()
                val provisioned = container.provisioningStore.isProvisioned()
                // Device display name from the local device store, falling back
                // to the provisioning credentials; the store read may throw.
                val posDevice = runCatching {
                    // With no device id the store is never read and posDevice is null.
                    container.requestContext.deviceId?.let { container.posDeviceStore.byId(it) }
                }.getOrNull()
                // A blank or missing store name falls through to the credentials name, and with no
                // credentials it ends as an empty string; deviceNo below works the same way.
                val deviceName = posDevice?.name?.ifBlank { null } ?: creds?.deviceName ?: ""
                val deviceNo = posDevice?.no?.ifBlank { null } ?: creds?.deviceNo ?: ""
                // The identity is shown only when the device is provisioned and credentials exist;
                // otherwise device is null.
                val currentDevice = if (provisioned && creds != null) {
                    LiteDeviceIdentity(
                        storeName = creds.storeName ?: "",
                        deviceName = deviceName,
                        deviceNo = deviceNo,
                        deviceId = container.requestContext.deviceId?.toString() ?: "-",
                    )
                } else {
                    null
                }
                // A failing outbox count leaves pendingRecords null instead of aborting the load.
                val pending = runCatching { container.outbox.pendingCount() }.getOrNull()
                Triple(serverUrl, currentDevice, pending)
            }
            // These reads run on the scope's own dispatcher, not on Dispatchers.IO.
            val selection = container.printerSelection()
            val sunmi = SunmiPrinterConnection.isSunmiDevice()
            val loadedDesigns = container.availableReceiptDesigns()
            val initialDesign = container.configuredReceiptDesign()
            // An EMPTY_UUID design id is turned into null, so the state holds null when no real
            // design is configured.
            _state.update {
                it.copy(
                    loaded = true,
                    device = currentDevice,
                    serverUrl = serverUrl,
                    defaultServerUrl = AppConfig.defaultServerUrl,
                    version = AppVersion.full,
                    versionName = AppVersion.semantic,
                    printerMode = selection.mode,
                    bluetoothPrinterAddress = selection.bluetoothAddress,
                    builtInPrinterAvailable = sunmi,
                    paperSize = initialDesign.size,
                    receiptDesignId = initialDesign.receiptDesignId.takeUnless { id -> id == EMPTY_UUID },
                    receiptDesigns = loadedDesigns,
                    thaiTextMode = container.thaiTextMode(),
                    thaiCodePage = selection.thaiCodePage,
                    pendingRecords = pending,
                )
            }
            // Runs after the state is loaded so the Bluetooth list and permission flag are filled
            // in last.
            refreshPrinters()
        }
    }

    override fun selectPrinterMode(mode: PrinterMode) {
        // The Bluetooth address comes from the screen state, not the saved selection, so switching
        // to another mode still keeps the last shown address.
        container.savePrinterSelection(
            container.printerSelection().copy(
                mode = mode,
                bluetoothAddress = _state.value.bluetoothPrinterAddress,
            ),
        )
        _state.update {
            it.copy(
                printerMode = mode,
                printerTestStatus = PrinterTestStatus.None,
                thaiTextMode = container.thaiTextMode(),
            )
        }
    }

    override fun selectBluetoothPrinter(address: String) {
        container.savePrinterSelection(
            container.printerSelection().copy(
                mode = PrinterMode.Bluetooth,
                bluetoothAddress = address,
            ),
        )
        _state.update {
            it.copy(
                printerMode = PrinterMode.Bluetooth,
                bluetoothPrinterAddress = address,
                printerTestStatus = PrinterTestStatus.None,
            )
        }
    }

    override fun selectPaperSize(size: PaperSize) {
        container.savePrinterSelection(
            container.printerSelection().copy(paperSize = size),
        )
        _state.update {
            it.copy(
                paperSize = size,
                printerTestStatus = PrinterTestStatus.None,
            )
        }
    }

    override fun selectReceiptDesign(receiptDesignId: UUID) {
        // An explicit paper size is kept. Otherwise a known design brings its
        // own size, and an unknown one falls back to the size on screen.
        val design = _state.value.receiptDesigns.firstOrNull { it.receiptDesignId == receiptDesignId }
        val selection = container.printerSelection()
        // Example: if the saved paper size is null and the design is in the list, null is saved
        // and the design's own size applies. If the design is not in the list, the size on screen
        // is saved instead. A non-null saved size always wins.
        val adoptedSize = selection.paperSize
            ?: if (design == null) _state.value.paperSize else null
        container.savePrinterSelection(
            selection.copy(
                paperSize = adoptedSize,
                receiptDesignId = receiptDesignId,
            ),
        )
        _state.update {
            it.copy(
                paperSize = container.configuredReceiptDesign().size,
                receiptDesignId = receiptDesignId,
                printerTestStatus = PrinterTestStatus.None,
            )
        }
    }

    override fun refreshPrinters() {
        // Without the connect permission the list is empty and bluetoothPermissionRequired is set
        // so the UI can ask for it.
        val permitted = container.hasBluetoothConnectPermission()
        val devices = if (permitted) container.bondedBluetoothPrinters() else emptyList()
        _state.update {
            it.copy(
                bluetoothPermissionRequired = !permitted,
                bluetoothPrinters = devices,
            )
        }
    }

    override fun testPrinter() {
        // A tap while a test is running does nothing. This status is shared with
        // printThaiCodePageTest, so a running test of either kind blocks the other.
        if (_state.value.printerTestStatus == PrinterTestStatus.Testing) return
        _state.update { it.copy(printerTestStatus = PrinterTestStatus.Testing) }
        container.scope.launch {
            // A false result shows as Unavailable, a thrown error as Failed.
            val status = runCatching {
                withContext(Dispatchers.IO) { container.testConfiguredPrinter() }
            }.fold(
                onSuccess = { if (it) PrinterTestStatus.Success else PrinterTestStatus.Unavailable },
                onFailure = { PrinterTestStatus.Failed },
            )
            _state.update { it.copy(printerTestStatus = status) }
        }
    }

    override fun selectThaiTextMode(mode: ThaiTextMode) {
        container.savePrinterSelection(
            container.printerSelection().copy(thaiTextMode = mode, thaiTextModeChosen = true),
        )
        // Picking a Thai mode by hand also sets thaiTextModeChosen in the saved selection.
        _state.update { it.copy(thaiTextMode = mode, printerTestStatus = PrinterTestStatus.None) }
    }

    override fun selectThaiCodePage(page: Int) {
        container.savePrinterSelection(
            container.printerSelection().copy(thaiCodePage = page),
        )
        _state.update { it.copy(thaiCodePage = page, printerTestStatus = PrinterTestStatus.None) }
    }

    override fun printThaiCodePageTest() {
        // Same guard and the same result mapping as testPrinter: a false result becomes
        // Unavailable and an exception becomes Failed.
        if (_state.value.printerTestStatus == PrinterTestStatus.Testing) return
        _state.update { it.copy(printerTestStatus = PrinterTestStatus.Testing) }
        container.scope.launch {
            val status = runCatching {
                withContext(Dispatchers.IO) { container.printThaiCodePageProbe() }
            }.fold(
                onSuccess = { if (it) PrinterTestStatus.Success else PrinterTestStatus.Unavailable },
                onFailure = { PrinterTestStatus.Failed },
            )
            _state.update { it.copy(printerTestStatus = status) }
        }
    }

    override fun onServerUrlChange(value: String) {
        // Only edits the screen state; nothing is stored until save succeeds.
        _state.update { it.copy(serverUrl = value) }
    }

    override fun save() {
        // Surrounding whitespace is trimmed before the check, but the state keeps the text as
        // typed.
        val url = _state.value.serverUrl.trim()
        if (url.isEmpty() || !isValidUrl(url)) {
            _state.update { it.copy(serverUrlStatus = ServerUrlStatus.Invalid) }
            return
        }
        container.scope.launch {
            withContext(Dispatchers.IO) {
                // Trailing slashes are removed before storing, so a URL ending in "/" is saved
                // without it.
                container.provisioningStore.setBaseUrl(url.trimEnd('/'))
            }
            // Saved is shown only after the IO write returns; if the write throws, the status is
            // left unchanged.
            _state.update { it.copy(serverUrlStatus = ServerUrlStatus.Saved) }
        }
    }

    override fun resetToDefault() {
        // Only the screen state changes here; the default is stored only when save is called
        // afterwards.
        _state.update {
            it.copy(
                serverUrl = AppConfig.defaultServerUrl,
                serverUrlStatus = ServerUrlStatus.ResetToDefault,
            )
        }
    }

    /**
     * Reads what blocks this device's reset, off the main thread. Returns
     * `null` on a read error.
     */
    override suspend fun readResetBlockers(): DeviceResetBlockers? =
        withContext(Dispatchers.IO) { runCatching { container.resetBlockers() }.getOrNull() }

    override fun resetDevice() {
        // One wipe at a time per instance.
        if (!resetting.compareAndSet(false, true)) return
        // Any earlier failure flag is cleared before the new attempt starts.
        _state.update { it.copy(resetFailed = false) }
        container.scope.launch {
            try {
                withContext(Dispatchers.IO) {
                    // wipeLocalData is passed to the provisioning store's reset as a block, so
                    // that store decides when the wipe runs.
                    container.provisioningStore.reset { container.wipeLocalData() }
                }
                // deviceReset is set before the relaunch call, and it stays set until
                // onDeviceResetHandled clears it. An exception from relaunchAfterReset is caught
                // below and also sets resetFailed.
                _state.update { it.copy(deviceReset = true) }
                container.relaunchAfterReset()
            } catch (cancelled: CancellationException) {
                // Let cancellation propagate; `finally{}` still clears the guard.
                throw cancelled
            } catch (e: Exception) {
                // Reset failed: flag it so the UI can show an error.
                _state.update { it.copy(resetFailed = true) }
            } finally {
                // Always release the guard so a later reset can run.
                resetting.set(false)
            }
        }
    }

    /** Clear the one-shot device-reset flag once the UI has handled it. */
    fun onDeviceResetHandled() {
        _state.update { it.copy(deviceReset = false) }
    }

    /** Back-office link to the products list. */
    override fun backOfficeUrl(): String = container.backOfficeProductsUrl().orEmpty()

    override fun backOfficeLinkTarget(): BackOfficeLinkTarget? =
        BackOfficeLinkTarget.of(container.provisioningStore.credentials(), "/inventories/products")

    /**
     * Built again from the current credentials on every call.
     */
    override fun shareShopSource(): ShareShopSource? = shareShopSourceOf(backOfficeLinkTarget())

    /**
     * Runs the print on Dispatchers.IO and returns the printer call's own success flag.
     */
    override suspend fun printRaw(data: ByteArray): Boolean = withContext(Dispatchers.IO) {
        container.printOnConfiguredPrinter(data)
    }

    /**
     * The shop's country was just changed; refresh the shop country data now.
     */
    override suspend fun onShopCountryChanged() {
        container.refreshShopCountryNow()
    }

    /**
     * Drain the outbox and refresh the catalog through the shared sync core.
     */
    override suspend fun syncNow(): LiteSyncResult {
        // Runs the shared sync core, so the queue drain, catalog refresh and pending count all
        // come from the container lambdas below.
        val result = sync.run()
        // Surface freshly-imported printer layouts into the Settings design
        // picker. Bumping syncGeneration re-keys anything that reads the list.
        if (result.imported != null) {
            // The designs list and the configured design are read again only when the sync
            // imported something.
            val designs = container.availableReceiptDesigns()
            val configuredDesign = container.configuredReceiptDesign()
            _state.update {
                it.copy(
                    receiptDesigns = designs,
                    paperSize = configuredDesign.size,
                    receiptDesignId = configuredDesign.receiptDesignId.takeUnless { id -> id == EMPTY_UUID },
                    syncGeneration = it.syncGeneration + 1,
                )
            }
        }
        // The pending count is always updated from the result, even when nothing was imported.
        _state.update {
            it.copy(pendingRecords = result.pendingAfter)
        }
        return result
    }

    /** Shared sync core wired to the container's queue drain, catalog refresh
     *  and pending count. */
    private val sync: LiteSettingsSync = LiteSettingsSync(
        container.scope,
        { container.sendQueuedNow() },
        { container.syncCatalogNow {} },
        { container.outbox.pendingCount() },
    )

    /**
     * Tracks one reset per view model instance, so two instances could still reset at the same
     * time.
     */
    private val resetting = AtomicBoolean(false)

    /**
     * A string that URL cannot parse throws and gives false. A string that parses with any scheme
     * other than http or https also gives false.
     */
    private fun isValidUrl(raw: String): Boolean = runCatching {
        val url = URL(raw)
        url.protocol == "http" || url.protocol == "https"
    }.getOrDefault(false)
}
