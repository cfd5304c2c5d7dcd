/*
 * Backs the settings screen. It keeps a LiteSettingsState in a StateFlow and implements
 * LiteSettingsActions so the UI can change printer, receipt-design, server-URL and device-reset
 * settings. Most setters first save the change through the AppContainer's printer selection or
 * provisioning store, then copy the new value into state. Several of them also reset
 * printerTestStatus to None. onAppear fills state with host, device, printer and pending-record
 * data read on Dispatchers.IO. Coroutines on container.scope run the printer tests, sync and
 * reset, and write their results back into the same state.
 */
package com.garnevel.fullservice.lite.ui.settings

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
import com.garnevel.fullservice.lite.AppConfig
import com.garnevel.fullservice.lite.AppVersion
import com.garnevel.fullservice.lite.di.AppContainer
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
 * Every write goes through _state.update, which applies a copy to the latest value. Updates from
 * the UI thread and from launched coroutines each change only the fields they name.
 */
class SettingsViewModel(private val container: AppContainer) : LiteSettingsActions {

    /**
     * The only writable copy of the screen state. The UI observes the read-only state view below.
     */
    private val _state = MutableStateFlow(LiteSettingsState())
    val state: StateFlow<LiteSettingsState> = _state.asStateFlow()

    /**
     * The lambdas give the sync helper three things: sending queued records now, a catalog sync
     * whose null result becomes 0, and the outbox pending count. syncNow and readPending both go
     * through this instance.
     */
    private val sync = LiteSettingsSync(
        container.scope,
        { container.sendQueuedNow() },
        { container.syncCatalogNow { } ?: 0 },
        { container.outbox.pendingCount() },
    )

    /**
     * Guards resetDevice so that only one reset runs at a time. It is cleared in finally, so a
     * failed reset can be tried again.
     */
    private val resetting = AtomicBoolean(false)

    // Live orders hub from the container.
    val liteOrders: LiteFnbOrdersHub? get() = container.liteOrders

    val languageController: LanguageController get() = container.languageController
    val zoomController: ZoomController get() = container.zoomController

    val updateController: UpdateController get() = container.updateController

    // Online state from the shared connectivity monitor.
    val online: StateFlow<Boolean> get() = container.connectivityMonitor.online

    // Kitchens the routing picker offers.
    fun kitchensForRouting(): List<Kitchen> = container.kitchensForRouting()

    // Kitchen-printing hooks backing the shared picker.
    fun kitchenRouting(): KitchenRouting = container.kitchenRoutingStore.load()
    fun bondedKitchenPrinters(): List<BondedPrinterOption> = container.bondedKitchenPrinters()
    fun hasBuiltInPrinter(): Boolean = container.hasBuiltInPrinter()
    /**
     * True when the container can resolve a receipt printer target.
     */
    fun hasReceiptPrinter(): Boolean = container.receiptPrinterTarget() != null

    // Persists routing, notifies the dispatcher and closes open printer sessions.
    fun saveKitchenRouting(routing: KitchenRouting) {
        // The routing is saved before the dispatcher is notified. closeAll is launched on
        // container.scope, so this method returns before the sessions are closed.
        container.kitchenRoutingStore.save(routing)
        container.kitchenDispatcher.routingChanged()
        container.scope.launch { container.printerSpooler.closeAll() }
    }

    /**
     * Delegates unchanged. The outcome comes back through onResult, not as a return value.
     */
    fun testKitchenPrint(
        routing: KitchenRouting,
        destination: KitchenDestination,
        body: ByteArray,
        onResult: (Boolean) -> Unit,
    ) = container.testKitchenPrint(routing, destination, body, onResult)

    /**
     * A null count from the sync helper reads as 0 here, while showPending keeps null as a value.
     */
    suspend fun readPending(): Long = sync.pendingRecords() ?: 0L
    fun showPending(count: Long?) = _state.update { it.copy(pendingRecords = count) }

    /// Populate the host + device info. The store reads run on `Dispatchers.IO`.
    fun onAppear() {
        // The store reads run inside withContext(Dispatchers.IO) and return as one Triple. The
        // printer and receipt lookups that follow run on container.scope's own dispatcher.
        container.scope.launch {
            val (baseUrl, identity, pending) = withContext(Dispatchers.IO) {
                // With no stored base URL, AppConfig.defaultServerUrl is shown.
                val baseUrl = container.provisioningStore.baseUrl() ?: AppConfig.defaultServerUrl
                val creds = container.provisioningStore.credentials()
                val isProvisioned = container.provisioningStore.isProvisioned()
                // Prefer the cached device row's name and number; fall back to
                // the credentials when the row is missing or blank.
                val device = runCatching {
                    // A null deviceId skips the lookup. runCatching turns any exception from the
                    // store into a null device.
                    container.requestContext.deviceId
                        ?.let { container.posDeviceStore.byId(it) }
                }.getOrNull()
                // For example, a cached row with name "  " is blank, so creds.deviceName is used.
                // With no creds, the name becomes an empty string.
                val deviceName = device?.name?.takeIf { it.isNotBlank() } ?: creds?.deviceName.orEmpty()
                val deviceNo = device?.no?.takeIf { it.isNotBlank() } ?: creds?.deviceNo.orEmpty()
                // Device identity is only available once the device is provisioned.
                val identity = if (isProvisioned && creds != null) {
                    // deviceId falls back to "-" when the request context has none.
                    LiteDeviceIdentity(
                        storeName = creds.storeName.orEmpty(),
                        deviceName = deviceName,
                        deviceNo = deviceNo,
                        deviceId = container.requestContext.deviceId?.toString() ?: "-",
                    )
                } else null
                // If the count throws, pendingRecords becomes null rather than 0.
                val pending = runCatching { container.outbox.pendingCount() }.getOrNull()
                Triple(baseUrl, identity, pending)
            }
            val printerSettings = container.printerSelection()
            val receiptDesigns = container.availableReceiptDesigns()
            val configuredReceiptDesign = container.configuredReceiptDesign()
            // An EMPTY_UUID receipt design id maps to a null receiptDesignId.
            // builtInPrinterAvailable comes from the Sunmi device check, not from
            // hasBuiltInPrinter.
            _state.update {
                it.copy(
                    loaded = true,
                    device = identity,
                    serverUrl = baseUrl,
                    defaultServerUrl = AppConfig.defaultServerUrl,
                    version = AppVersion.full,
                    versionName = AppVersion.semantic,
                    printerMode = printerSettings.mode,
                    bluetoothPrinterAddress = printerSettings.bluetoothAddress,
                    builtInPrinterAvailable = SunmiPrinterConnection.isSunmiDevice(),
                    paperSize = configuredReceiptDesign.size,
                    receiptDesignId = configuredReceiptDesign.receiptDesignId.takeIf { id -> id != EMPTY_UUID },
                    receiptDesigns = receiptDesigns,
                    thaiTextMode = container.thaiTextMode(),
                    thaiCodePage = printerSettings.thaiCodePage,
                    pendingRecords = pending,
                )
            }
            // Runs after the state is marked loaded, so the Bluetooth list and permission flag
            // arrive in a second update.
            refreshPrinters()
        }
    }

    override fun selectPrinterMode(mode: PrinterMode) {
        // The Bluetooth address is taken from state, not from the stored selection, so the address
        // currently shown is saved with the new mode.
        container.savePrinterSelection(
            container.printerSelection().copy(
                mode = mode,
                bluetoothAddress = _state.value.bluetoothPrinterAddress,
            ),
        )
        // thaiTextMode is read again after the save, so state shows whatever the container now
        // derives from the new selection.
        _state.update {
            it.copy(
                printerMode = mode,
                thaiTextMode = container.thaiTextMode(),
                printerTestStatus = PrinterTestStatus.None,
            )
        }
    }

    /**
     * Choosing a Bluetooth printer also switches the mode to Bluetooth, both in storage and in
     * state.
     */
    override fun selectBluetoothPrinter(address: String) {
        container.savePrinterSelection(
            container.printerSelection().copy(
                mode = PrinterMode.Bluetooth,
                bluetoothAddress = address,
            ),
        )
        _state.update {
            it.copy(bluetoothPrinterAddress = address, printerMode = PrinterMode.Bluetooth, printerTestStatus = PrinterTestStatus.None)
        }
    }

    override fun selectPaperSize(size: PaperSize) {
        container.savePrinterSelection(container.printerSelection().copy(paperSize = size))
        _state.update {
            it.copy(
                paperSize = size,
                printerTestStatus = PrinterTestStatus.None,
            )
        }
    }

    /**
     * The design is looked up in the list already in state. A design id that is not listed still
     * gets saved.
     */
    override fun selectReceiptDesign(receiptDesignId: UUID) {
        val selectedDesign = _state.value.receiptDesigns.firstOrNull { it.receiptDesignId == receiptDesignId }
        val current = container.printerSelection()
        // Without a pinned paper size, a matched design leaves it unset so the design's size applies.
        val paperSize = current.paperSize ?: if (selectedDesign == null) _state.value.paperSize else null
        container.savePrinterSelection(
            current.copy(
                paperSize = paperSize,
                receiptDesignId = receiptDesignId,
            ),
        )
        _state.update {
            // Read after the save, so the paper size reflects the new selection.
            val designedPaperSize = container.configuredReceiptDesign().size
            it.copy(
                receiptDesignId = receiptDesignId,
                paperSize = designedPaperSize,
                printerTestStatus = PrinterTestStatus.None,
            )
        }
    }

    /**
     * Without the Bluetooth connect permission, the printer list is empty and
     * bluetoothPermissionRequired is raised. Bonded printers are read only when the permission is
     * granted.
     */
    override fun refreshPrinters() {
        val hasPermission = container.hasBluetoothConnectPermission()
        val permissionNeeded = !hasPermission
        val printers = if (hasPermission) container.bondedBluetoothPrinters() else emptyList()
        _state.update {
            it.copy(
                bluetoothPermissionRequired = permissionNeeded,
                bluetoothPrinters = printers,
            )
        }
    }

    override fun testPrinter() {
        // A second tap while a test is running is ignored.
        if (_state.value.printerTestStatus == PrinterTestStatus.Testing) return
        _state.update { it.copy(printerTestStatus = PrinterTestStatus.Testing) }
        container.scope.launch {
            // A failed test reports Failed instead of leaving the status on Testing.
            val result = runCatching {
                withContext(Dispatchers.IO) { container.testConfiguredPrinter() }
            }
            _state.update {
                it.copy(
                    printerTestStatus = when {
                        result.isFailure -> PrinterTestStatus.Failed
                        result.getOrDefault(false) -> PrinterTestStatus.Success
                        else -> PrinterTestStatus.Unavailable
                    },
                )
            }
        }
    }

    override fun selectThaiTextMode(mode: ThaiTextMode) {
        // thaiTextModeChosen records that the mode was chosen by hand.
        container.savePrinterSelection(container.printerSelection().copy(thaiTextMode = mode, thaiTextModeChosen = true))
        _state.update { it.copy(thaiTextMode = mode, printerTestStatus = PrinterTestStatus.None) }
    }

    override fun selectThaiCodePage(page: Int) {
        container.savePrinterSelection(container.printerSelection().copy(thaiCodePage = page))
        _state.update { it.copy(thaiCodePage = page, printerTestStatus = PrinterTestStatus.None) }
    }

    override fun printThaiCodePageTest() {
        // A probe is not started while any printer test is still showing Testing.
        if (_state.value.printerTestStatus == PrinterTestStatus.Testing) return
        _state.update { it.copy(printerTestStatus = PrinterTestStatus.Testing) }
        container.scope.launch {
            // Same failure handling as testPrinter(), for the Thai code-page probe.
            val result = runCatching {
                withContext(Dispatchers.IO) { container.printThaiCodePageProbe() }
            }
            _state.update {
                it.copy(
                    printerTestStatus = when {
                        result.isFailure -> PrinterTestStatus.Failed
                        result.getOrDefault(false) -> PrinterTestStatus.Success
                        else -> PrinterTestStatus.Unavailable
                    },
                )
            }
        }
    }

    override fun onServerUrlChange(value: String) {
        // Changes state only. Nothing is stored until save() runs.
        _state.update { it.copy(serverUrl = value) }
    }

    override fun save() {
        // Surrounding whitespace is dropped before validation. State keeps the text exactly as
        // typed.
        val url = _state.value.serverUrl.trim()
        // Empty, malformed or non-http(s) text marks the status Invalid and saves nothing.
        if (url.isEmpty() || !isValidUrl(url)) {
            _state.update { it.copy(serverUrlStatus = ServerUrlStatus.Invalid) }
            return
        }
        container.scope.launch {
            withContext(Dispatchers.IO) {
                // Trailing slashes are removed before storing, so a URL ending in "/" is stored
                // without it.
                container.provisioningStore.setBaseUrl(url.trimEnd('/'))
            }
            _state.update { it.copy(serverUrlStatus = ServerUrlStatus.Saved) }
        }
    }

    override fun resetToDefault() {
        // Only state changes here. The default URL is stored only if save() follows.
        _state.update {
            it.copy(
                serverUrl = AppConfig.defaultServerUrl,
                serverUrlStatus = ServerUrlStatus.ResetToDefault,
            )
        }
    }

    /**
     * Any exception from the blocker check comes back as null.
     */
    override suspend fun readResetBlockers(): DeviceResetBlockers? =
        withContext(Dispatchers.IO) { runCatching { container.resetBlockers() }.getOrNull() }

    override fun resetDevice() {
        // If a reset is already running, this call returns without doing anything.
        if (!resetting.compareAndSet(false, true)) return
        _state.update {
            it.copy(resetFailed = false)
        }
        container.scope.launch {
            try {
                withContext(Dispatchers.IO) {
                    // wipeLocalData is passed to the store's reset as a callback.
                    container.provisioningStore.reset { container.wipeLocalData() }
                }
                // deviceReset is set before relaunching. The UI clears it through
                // onDeviceResetHandled.
                _state.update { it.copy(deviceReset = true) }
                container.relaunchAfterReset()
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                _state.update { it.copy(resetFailed = true) }
            } finally {
                resetting.set(false)
            }
        }
    }

    /**
     * Clears the deviceReset flag after the UI has acted on it.
     */
    fun onDeviceResetHandled() {
        _state.update { it.copy(deviceReset = false) }
    }

    /// Back Office products URL.
    override fun backOfficeUrl(): String = container.backOfficeProductsUrl().orEmpty()

    /** Back Office link target for the products page. */
    override fun backOfficeLinkTarget(): BackOfficeLinkTarget? =
        BackOfficeLinkTarget.of(container.provisioningStore.credentials(), "/inventories/products")

    /**
     * Always true for this view model.
     */
    override val canPrintRaw: Boolean = true

    /**
     * Built from the products link target, which is null when that target cannot be formed.
     */
    override fun shareShopSource(): ShareShopSource? = shareShopSourceOf(backOfficeLinkTarget())

    /** Prints raw bytes on the configured receipt printer. */
    override suspend fun printRaw(data: ByteArray): Boolean =
        withContext(Dispatchers.IO) { container.printOnConfiguredPrinter(data) }

    /** Refreshes the shop's country after it has changed. */
    override suspend fun onShopCountryChanged() {
        container.refreshShopCountryNow()
    }

    override suspend fun syncNow(): LiteSyncResult {
        // pendingRecords is updated after every run. The designs and the generation change only
        // when imported is non-null.
        val result = sync.run()
        if (result.imported != null) {
            // An import can change the receipt designs, so the list and the configured design are
            // read again.
            val designs = container.availableReceiptDesigns()
            val selectedDesign = container.configuredReceiptDesign()
            _state.update {
                it.copy(
                    receiptDesigns = designs,
                    paperSize = selectedDesign.size,
                    receiptDesignId = selectedDesign.receiptDesignId.takeIf { id -> id != EMPTY_UUID },
                    // Bump the generation so observers see that the sync imported data.
                    syncGeneration = it.syncGeneration + 1,
                )
            }
        }
        // Set after the optional import update, so the pending count reflects the outbox after the
        // sync.
        _state.update { it.copy(pendingRecords = result.pendingAfter) }
        return result
    }

    /**
     * The URL constructor throws on malformed text or an unknown protocol, and any throwable gives
     * false. Only http and https are accepted, so an ftp URL is rejected.
     */
    private fun isValidUrl(url: String): Boolean = try {
        val u = URL(url)
        u.protocol == "http" || u.protocol == "https"
    } catch (_: Throwable) {
        false
    }
}
