/*
 * Backs the Lite settings screen by reading and writing printer, receipt-design, Thai text and
 * server URL settings through the AppContainer, and mirroring each change into one
 * LiteSettingsState flow. onAppear loads the first state off the main thread and then lists bonded
 * Bluetooth printers. Each select method first saves a copy of the container's printer selection
 * and then updates the state. Printer tests, URL saving, sync and device reset run on the
 * container's scope and report back through the same state, while the Testing status and the
 * resetting flag keep each of those long jobs from starting twice.
 */
package com.garnevel.qsr.lite.ui.settings

import com.garnevel.core.appupdate.UpdateController
import com.garnevel.core.fnbui.liteorders.LiteFnbOrdersHub
import com.garnevel.core.hardware.SunmiPrinterConnection
import com.garnevel.core.i18n.LanguageController
import com.garnevel.core.model.DeviceResetBlockers
import com.garnevel.core.model.EMPTY_UUID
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
import com.garnevel.qsr.lite.AppConfig
import com.garnevel.qsr.lite.AppVersion
import com.garnevel.qsr.lite.di.AppContainer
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
 * Lite settings host over the shared [LiteSettingsActions] surface. Owns the printer selection and
 * tests, the server URL, the catalog sync and the device reset, plus the paired device identity.
 * The [AppContainer] also exposes the orders hub and the zoom controller the Lite shell shares.
 */
class SettingsViewModel(private val container: AppContainer) : LiteSettingsActions {

    /** The live orders hub shared across the Lite shell. */
    val liteOrders: LiteFnbOrdersHub get() = container.liteOrders

    /** The shared chrome language controller. */
    val languageController: LanguageController get() = container.languageController
    val zoomController: ZoomController get() = container.zoomController

    /** The shared in-app update controller. */
    val updateController: UpdateController get() = container.updateController

    /**
     * Read from the connectivity monitor on every access, so callers see the container's live flow
     * and not a copy held here.
     */
    val online: StateFlow<Boolean> get() = container.connectivityMonitor.online

    /**
     * All catalog sync and pending-count work goes through this helper; the pull passes an empty
     * callback, so no progress from the catalog pull reaches this view model.
     */
    private val sync = LiteSettingsSync(
        scope = container.scope,
        sendQueued = { container.sendQueuedNow() },
        pullCatalog = { container.syncCatalogNow { } },
        countPending = { container.outbox.pendingCount() },
    )

    /**
     * Single source of screen state; every change uses update with copy, so fields a method
     * doesn't name keep their current values.
     */
    private val _state = MutableStateFlow(LiteSettingsState())
    val state: StateFlow<LiteSettingsState> = _state.asStateFlow()

    /**
     * Split from showPending so a caller can do the suspending read and then push the count, which
     * may be null, into the state.
     */
    suspend fun readPending(): Long? = sync.pendingRecords()

    fun showPending(count: Long?) {
        _state.update { it.copy(pendingRecords = count) }
    }

    /** Role-gated "Import products" entry target, resolved from the persisted paired credentials. */
    override fun backOfficeLinkTarget(): BackOfficeLinkTarget? =
        BackOfficeLinkTarget.of(container.provisioningStore.credentials(), "/inventories/products")

    /**
     * Gives an empty string, never null, when the container has no products URL.
     */
    override fun backOfficeUrl(): String = container.backOfficeProductsUrl().orEmpty()

    /**
     * Built from the same role-gated target as backOfficeLinkTarget.
     */
    override fun shareShopSource(): ShareShopSource? = shareShopSourceOf(backOfficeLinkTarget())

    fun onAppear() {
        container.scope.launch {
            // Paired-device identity + server URL are blocking store reads, loaded off the main thread.
            val (url, identity, pending) = withContext(Dispatchers.IO) {
                // With no stored URL the screen shows the built-in default, and the same default
                // is also stored in defaultServerUrl.
                val baseUrl = container.provisioningStore.baseUrl() ?: AppConfig.defaultServerUrl
                val credentials = container.provisioningStore.credentials()
                val provisioned = container.provisioningStore.isProvisioned()
                // A failing device lookup becomes null here, so the identity falls back to the
                // paired credentials instead of aborting the whole load.
                val device = runCatching {
                    container.requestContext.deviceId?.let { container.posDeviceStore.byId(it) }
                }.getOrNull()
                // Device record first (when not blank), then the paired credentials.
                val name = device?.name?.takeUnless { it.isBlank() } ?: credentials?.deviceName ?: ""
                // Example: a device record whose number is blank uses credentials.deviceNo, and
                // with neither source the number is an empty string.
                val no = device?.no?.takeUnless { it.isBlank() } ?: credentials?.deviceNo ?: ""
                Triple(
                    baseUrl,
                    if (provisioned && credentials != null) {
                        // An identity is shown only when the device is provisioned and credentials
                        // exist; a missing device id is shown as "-".
                        LiteDeviceIdentity(credentials.storeName.orEmpty(), name, no, container.requestContext.deviceId?.toString() ?: "-")
                    } else {
                        null
                    },
                    // Initial pending depth; the read is outside sync.run's own guard.
                    runCatching { container.outbox.pendingCount() }.getOrNull(),
                )
            }
            // Printer selection and receipt designs are read after the IO block, on the scope's
            // own dispatcher.
            val printerSelection = container.printerSelection()
            val designs = container.availableReceiptDesigns()
            val design = container.configuredReceiptDesign()
            // loaded is set in the same update as the values, so the screen never sees loaded
            // without them; a design id equal to EMPTY_UUID is stored as null, meaning no design
            // is chosen.
            _state.update {
                it.copy(
                    loaded = true,
                    device = identity,
                    serverUrl = url,
                    defaultServerUrl = AppConfig.defaultServerUrl,
                    version = AppVersion.full,
                    versionName = AppVersion.semantic,
                    printerMode = printerSelection.mode,
                    bluetoothPrinterAddress = printerSelection.bluetoothAddress,
                    builtInPrinterAvailable = SunmiPrinterConnection.isSunmiDevice(),
                    paperSize = design.size,
                    receiptDesignId = design.receiptDesignId.takeUnless { id -> id == EMPTY_UUID },
                    receiptDesigns = designs,
                    thaiTextMode = container.thaiTextMode(),
                    thaiCodePage = printerSelection.thaiCodePage,
                    pendingRecords = pending,
                )
            }
            // Runs after the state exists, so the printer list and the permission flag land on a
            // loaded state.
            refreshPrinters()
        }
    }

    override fun selectPrinterMode(mode: PrinterMode) {
        // Keeps the Bluetooth address from the state, so switching to another mode and back keeps
        // the chosen printer; the Thai text mode is read again after saving because the stored
        // selection has just changed.
        container.savePrinterSelection(container.printerSelection().copy(mode = mode, bluetoothAddress = _state.value.bluetoothPrinterAddress))
        _state.update { it.copy(printerMode = mode, printerTestStatus = PrinterTestStatus.None, thaiTextMode = container.thaiTextMode()) }
    }

    override fun selectBluetoothPrinter(address: String) {
        // Picking a Bluetooth printer also switches the mode to Bluetooth, both when saved and in
        // the state.
        container.savePrinterSelection(container.printerSelection().copy(mode = PrinterMode.Bluetooth, bluetoothAddress = address))
        _state.update { it.copy(printerMode = PrinterMode.Bluetooth, bluetoothPrinterAddress = address, printerTestStatus = PrinterTestStatus.None) }
    }

    override fun selectPaperSize(size: PaperSize) {
        container.savePrinterSelection(container.printerSelection().copy(paperSize = size))
        // Any change that affects printing sets the test status to None, so an old result is not
        // shown for new settings.
        _state.update { it.copy(paperSize = size, printerTestStatus = PrinterTestStatus.None) }
    }

    override fun selectReceiptDesign(receiptDesignId: UUID) {
        val designs = _state.value.receiptDesigns
        val design = designs.firstOrNull { it.receiptDesignId == receiptDesignId }
        val current = container.printerSelection()
        // A saved paper size wins; without one, an unknown design keeps the shown size and a
        // known design leaves it unset.
        val paperSize = current.paperSize ?: if (design == null) _state.value.paperSize else null
        container.savePrinterSelection(current.copy(
            receiptDesignId = receiptDesignId,
            paperSize = paperSize,
        ))
        _state.update {
            it.copy(
                receiptDesignId = receiptDesignId,
                paperSize = container.configuredReceiptDesign().size,
                printerTestStatus = PrinterTestStatus.None,
            )
        }
    }

    override fun refreshPrinters() {
        // Permission missing → empty list.
        val hasPermission = container.hasBluetoothConnectPermission()
        // Without the permission, bonded devices are not queried at all, and
        // bluetoothPermissionRequired tells the screen to ask for it.
        val printers = if (hasPermission) container.bondedBluetoothPrinters() else emptyList()
        _state.update { it.copy(bluetoothPrinters = printers, bluetoothPermissionRequired = !hasPermission) }
    }

    override fun testPrinter() {
        // Returns while any test is running; this and the Thai code page probe share the one
        // status.
        if (_state.value.printerTestStatus == PrinterTestStatus.Testing) return
        _state.update { it.copy(printerTestStatus = PrinterTestStatus.Testing) }
        container.scope.launch {
            // A thrown error gives Failed, a true result gives Success and false gives
            // Unavailable.
            val printed = runCatching { withContext(Dispatchers.IO) { container.testConfiguredPrinter() } }
            val status = when {
                printed.isFailure -> PrinterTestStatus.Failed
                printed.getOrNull() == true -> PrinterTestStatus.Success
                else -> PrinterTestStatus.Unavailable
            }
            _state.update { it.copy(printerTestStatus = status) }
        }
    }

    override fun selectThaiTextMode(mode: ThaiTextMode) {
        // Mode becomes operator-explicit on choice.
        container.savePrinterSelection(container.printerSelection().copy(thaiTextMode = mode, thaiTextModeChosen = true))
        _state.update { it.copy(thaiTextMode = mode, printerTestStatus = PrinterTestStatus.None) }
    }

    override fun selectThaiCodePage(page: Int) {
        // Durable via the printer selection. Unlike selectThaiTextMode this doesn't touch
        // thaiTextModeChanged.
        container.savePrinterSelection(container.printerSelection().copy(thaiCodePage = page))
        _state.update { it.copy(thaiCodePage = page, printerTestStatus = PrinterTestStatus.None) }
    }

    override fun printThaiCodePageTest() {
        if (_state.value.printerTestStatus == PrinterTestStatus.Testing) return
        _state.update { it.copy(printerTestStatus = PrinterTestStatus.Testing) }
        container.scope.launch {
            // Same mapping as testPrinter: an error is Failed, true is Success and false is
            // Unavailable.
            val printed = runCatching { withContext(Dispatchers.IO) { container.printThaiCodePageProbe() } }
            val status = when {
                printed.isFailure -> PrinterTestStatus.Failed
                printed.getOrNull() == true -> PrinterTestStatus.Success
                else -> PrinterTestStatus.Unavailable
            }
            _state.update { it.copy(printerTestStatus = status) }
        }
    }

    /**
     * The write runs on the IO dispatcher, so callers may suspend on it from the main thread.
     */
    override suspend fun printRaw(data: ByteArray): Boolean =
        withContext(Dispatchers.IO) { container.printOnConfiguredPrinter(data) }

    /**
     * Always true here, since raw bytes always go to the configured printer.
     */
    override val canPrintRaw: Boolean
        get() = true

    override suspend fun onShopCountryChanged() {
        container.refreshShopCountryNow()
    }

    override suspend fun syncNow(): LiteSyncResult {
        // The receipt designs are reloaded only when the result carries an import.
        val result = sync.run()
        // An import may have brought new receipt designs; reload them and bump the generation.
        if (result.imported != null) {
            val designs = container.availableReceiptDesigns()
            val design = container.configuredReceiptDesign()
            _state.update {
                it.copy(
                    paperSize = design.size,
                    receiptDesignId = design.receiptDesignId.takeUnless { id -> id == EMPTY_UUID },
                    receiptDesigns = designs,
                    syncGeneration = it.syncGeneration + 1,
                )
            }
        }
        // The pending count is updated after every sync, with or without an import.
        _state.update { it.copy(pendingRecords = result.pendingAfter) }
        return result
    }

    override fun onServerUrlChange(value: String) {
        // Only edits the shown text; nothing is stored until save runs.
        _state.update { it.copy(serverUrl = value) }
    }

    /**
     * Validate then persist. An invalid (non-http(s)/empty) URL is rejected with a status the
     * shared screen renders inline.
     */
    override fun save() {
        val url = _state.value.serverUrl.trim()
        // Leading and trailing spaces are trimmed first; isValidUrl rejects any other scheme or
        // any text the URL class cannot parse.
        if (url.isEmpty() || !isValidUrl(url)) {
            _state.update { it.copy(serverUrlStatus = ServerUrlStatus.Invalid) }
            return
        }
        container.scope.launch {
            // Trailing slashes are removed before storing, so a value ending in "//" loses both.
            withContext(Dispatchers.IO) { container.provisioningStore.setBaseUrl(url.trimEnd('/')) }
            // Saved is set only after the write returns; if setBaseUrl throws, the status is not
            // changed.
            _state.update { it.copy(serverUrlStatus = ServerUrlStatus.Saved) }
        }
    }

    override fun resetToDefault() {
        // Changes only the state; the default is stored only if save is called afterward.
        _state.update {
            it.copy(
                serverUrl = AppConfig.defaultServerUrl,
                serverUrlStatus = ServerUrlStatus.ResetToDefault,
            )
        }
    }

    /** One-shot read of what blocks a device reset; null when the read fails. */
    override suspend fun readResetBlockers(): DeviceResetBlockers? =
        withContext(Dispatchers.IO) { runCatching { container.resetBlockers() }.getOrNull() }

    override fun resetDevice() {
        // A second call while a reset is in progress returns at once.
        if (!resetting.compareAndSet(false, true)) return // re-entrancy guard
        _state.update { it.copy(resetFailed = false) }
        container.scope.launch {
            try {
                withContext(Dispatchers.IO) {
                    // The local data wipe is passed as a block to the store's reset, so it runs
                    // within that call.
                    container.provisioningStore.reset { container.wipeLocalData() }
                }
                // Signal the shell through the state flow so it survives and re-delivers.
                _state.update { it.copy(deviceReset = true) }
                // Relaunch happens only after deviceReset is set in the state.
                container.relaunchAfterReset()
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that stopping the scope is not shown as a failed
                // reset.
                throw e
            } catch (_: Exception) {
                _state.update { it.copy(resetFailed = true) }
            } finally {
                // Cleared on success, on failure and on cancellation, so a later reset can run.
                resetting.set(false)
            }
        }
    }

    /** The shell consumed the reset signal; clear it so a later re-entry doesn't re-fire. */
    fun onDeviceResetHandled() {
        _state.update { it.copy(deviceReset = false) }
    }

    /**
     * The URL constructor throws on malformed text, and getOrDefault turns that into false.
     */
    private fun isValidUrl(url: String): Boolean = runCatching {
        val o = URL(url)
        o.protocol == "http" || o.protocol == "https"
    }.getOrDefault(false)

    /**
     * Guard used by resetDevice; it is false whenever no reset is running.
     */
    private val resetting = AtomicBoolean(false)
}
