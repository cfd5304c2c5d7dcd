/*
 * Backs the Lite settings screen by writing each change to the container and then mirroring it
 * into one MutableStateFlow that the UI observes. onAppear reads provisioning data, the device row
 * and the outbox count on the IO dispatcher, then reads the printer and receipt-design
 * configuration and lists bonded Bluetooth printers. Printer tests, URL saves, the device reset
 * and sync run as coroutines in container.scope. The printer tests are kept from overlapping by
 * the Testing status, and the reset by an AtomicBoolean. After a sync that imported data, receipt
 * designs are read again and syncGeneration is increased.
 */
package com.garnevel.retail.lite.ui.settings

import com.garnevel.core.appupdate.UpdateController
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
import com.garnevel.retail.lite.AppConfig
import com.garnevel.retail.lite.AppVersion
import com.garnevel.retail.lite.di.AppContainer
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
 * View model for the Lite settings screen. It implements [LiteSettingsActions]; on each entry it loads
 * device info from the provisioning store and the device row, and it persists server URL, printer and
 * receipt settings. Resetting this device wipes local data and relaunches the app.
 *
 * The immutable [LiteSettingsState] is exposed through the [state] StateFlow.
 */
class SettingsViewModel(private val container: AppContainer) : LiteSettingsActions {

    /**
     * Single source of UI state; every mutation goes through update with copy, which retries on
     * contention so concurrent coroutines don't drop each other's fields.
     */
    private val _state = MutableStateFlow(LiteSettingsState())
    val state = _state.asStateFlow()
    /**
     * Fixed to true here, and printRaw sends the bytes to the configured printer.
     */
    override val canPrintRaw: Boolean get() = true

    /** Sends the queued records and syncs the catalogue through [LiteSettingsSync]. */
    private val sync = LiteSettingsSync(
        scope = container.scope,
        sendQueued = { container.sendQueuedNow() },
        pullCatalog = { container.syncCatalogNow { } },
        countPending = { container.outbox.pendingCount() },
    )

    /**
     * Set only by resetDevice's compareAndSet and cleared in its finally block, so a failed reset
     * can be started again.
     */
    private val resetting = AtomicBoolean(false)

    val languageController: LanguageController get() = container.languageController
    val zoomController: ZoomController get() = container.zoomController
    val updateController: UpdateController get() = container.updateController
    val online: StateFlow<Boolean> get() = container.connectivityMonitor.online

    /**
     * Reads the count without touching state; pass the result to showPending to display it.
     */
    suspend fun readPending(): Long? = sync.pendingRecords()

    fun showPending(count: Long?) {
        _state.update { it.copy(pendingRecords = count) }
    }

    fun onAppear() {
        container.scope.launch {
            // All store and database reads run on IO and return as one Triple that is destructured
            // here.
            val (url, identity, pendingCount) = withContext(Dispatchers.IO) {
                // Falls back to AppConfig.defaultServerUrl when no URL has been stored.
                val baseUrl = container.provisioningStore.baseUrl() ?: AppConfig.defaultServerUrl
                val creds = container.provisioningStore.credentials()
                val provisioned = container.provisioningStore.isProvisioned()
                // A missing deviceId or a failing lookup both give null, so the name and number
                // fall back to the credentials.
                val device = runCatching { container.requestContext.deviceId?.let { container.posDeviceStore.byId(it) } }.getOrNull()
                // Precedence is a non-blank device-row value, then credentials, then "". Example:
                // a row name of "  " with credentials name "Till 2" gives "Till 2".
                val name = device?.name?.takeIf { it.isNotBlank() } ?: creds?.deviceName ?: ""
                val no = device?.no?.takeIf { it.isNotBlank() } ?: creds?.deviceNo ?: ""
                // Identity exists only when provisioned and credentials are present; otherwise
                // state.device is null.
                val identity = if (provisioned && creds != null) {
                    LiteDeviceIdentity(
                        storeName = creds.storeName ?: "",
                        deviceName = name,
                        deviceNo = no,
                        deviceId = container.requestContext.deviceId?.toString() ?: "-",
                    )
                } else {
                    null
                }
                // A failing pending count yields null instead of aborting the whole load.
                Triple(baseUrl, identity, runCatching { container.outbox.pendingCount() }.getOrNull())
            }
            // These reads run on the scope's dispatcher, not IO.
            val printer = container.printerSelection()
            val designs = container.availableReceiptDesigns()
            val activeDesign = container.configuredReceiptDesign()
            // loaded becomes true here. An EMPTY_UUID design id is stored as null, meaning no
            // design is selected.
            _state.update {
                it.copy(
                    loaded = true,
                    device = identity,
                    serverUrl = url,
                    defaultServerUrl = AppConfig.defaultServerUrl,
                    version = AppVersion.full,
                    versionName = AppVersion.semantic,
                    printerMode = printer.mode,
                    bluetoothPrinterAddress = printer.bluetoothAddress,
                    builtInPrinterAvailable = SunmiPrinterConnection.isSunmiDevice(),
                    paperSize = activeDesign.size,
                    receiptDesignId = activeDesign.receiptDesignId.takeIf { id -> id != EMPTY_UUID },
                    receiptDesigns = designs,
                    thaiTextMode = container.thaiTextMode(),
                    thaiCodePage = printer.thaiCodePage,
                    pendingRecords = pendingCount,
                )
            }
            // Runs after the load so the Bluetooth permission flag and printer list reflect the
            // current device.
            refreshPrinters()
        }
    }

    override fun selectPrinterMode(mode: PrinterMode) {
        // Keeps the Bluetooth address currently in state, so switching to another mode and back
        // does not lose it.
        val selection = container.printerSelection().copy(mode = mode, bluetoothAddress = _state.value.bluetoothPrinterAddress)
        container.savePrinterSelection(selection)
        // thaiTextMode is read back from the container after the save rather than kept from state.
        _state.update { it.copy(printerMode = mode, printerTestStatus = PrinterTestStatus.None, thaiTextMode = container.thaiTextMode()) }
    }

    override fun selectBluetoothPrinter(address: String) {
        // Choosing a Bluetooth printer also switches the mode to Bluetooth.
        val selection = container.printerSelection().copy(mode = PrinterMode.Bluetooth, bluetoothAddress = address)
        container.savePrinterSelection(selection)
        _state.update { it.copy(printerMode = PrinterMode.Bluetooth, bluetoothPrinterAddress = address, printerTestStatus = PrinterTestStatus.None) }
    }

    override fun selectPaperSize(size: PaperSize) {
        val selection = container.printerSelection().copy(paperSize = size)
        container.savePrinterSelection(selection)
        // Each settings change clears the last test result, so an earlier result is never shown
        // for a changed configuration.
        _state.update { it.copy(paperSize = size, printerTestStatus = PrinterTestStatus.None) }
    }

    override fun selectReceiptDesign(receiptDesignId: UUID) {
        // Null when the id is not among the designs loaded into state.
        val design = _state.value.receiptDesigns.firstOrNull { it.receiptDesignId == receiptDesignId }
        val selection = container.printerSelection()
        // Without an explicit paper size a known design keeps its own size; otherwise pin the current one.
        val paper = selection.paperSize ?: if (design == null) _state.value.paperSize else null
        // Example: with no saved paper size and an id missing from receiptDesigns, the current
        // state paper size is saved. With a known design, the paper size stays null.
        container.savePrinterSelection(selection.copy(paperSize = paper, receiptDesignId = receiptDesignId))
        // Read back after saving, so state shows the paper size the container resolves rather than
        // one computed here.
        val active = container.configuredReceiptDesign()
        _state.update { current ->
            current.copy(paperSize = active.size, receiptDesignId = receiptDesignId, printerTestStatus = PrinterTestStatus.None)
        }
    }

    override fun refreshPrinters() {
        // Without the connect permission, bonded printers are not queried; the list is emptied and
        // the permission flag is raised.
        val permissionMissing = !container.hasBluetoothConnectPermission()
        val devices = if (permissionMissing) emptyList() else container.bondedBluetoothPrinters()
        _state.update { it.copy(bluetoothPrinters = devices, bluetoothPermissionRequired = permissionMissing) }
    }

    override fun testPrinter() {
        // Returns early while a test is running, so taps don't start overlapping prints.
        if (_state.value.printerTestStatus == PrinterTestStatus.Testing) return
        _state.update { it.copy(printerTestStatus = PrinterTestStatus.Testing) }
        container.scope.launch {
            // true maps to Success, false to Unavailable, and any thrown exception to Failed.
            val status =
                runCatching { withContext(Dispatchers.IO) { container.testConfiguredPrinter() } }
                    .fold(
                        onSuccess = { printed -> if (printed) PrinterTestStatus.Success else PrinterTestStatus.Unavailable },
                        onFailure = { PrinterTestStatus.Failed },
                    )
            // Writes the result even if settings changed during the test.
            _state.update { it.copy(printerTestStatus = status) }
        }
    }

    override fun selectThaiTextMode(mode: ThaiTextMode) {
        // thaiTextModeChosen marks the mode as explicitly chosen.
        val selection = container.printerSelection().copy(thaiTextMode = mode, thaiTextModeChosen = true)
        container.savePrinterSelection(selection)
        _state.update { it.copy(printerTestStatus = PrinterTestStatus.None, thaiTextMode = mode) }
    }

    /** Saves the ESC/POS Thai code page right away. */
    override fun selectThaiCodePage(page: Int) {
        val selection = container.printerSelection().copy(thaiCodePage = page)
        container.savePrinterSelection(selection)
        _state.update { it.copy(printerTestStatus = PrinterTestStatus.None, thaiCodePage = page) }
    }

    /**
     * Shares printerTestStatus with testPrinter, so each one is blocked while the other is
     * Testing.
     */
    override fun printThaiCodePageTest() {
        if (_state.value.printerTestStatus == PrinterTestStatus.Testing) return
        _state.update { it.copy(printerTestStatus = PrinterTestStatus.Testing) }
        container.scope.launch {
            val status =
                runCatching { withContext(Dispatchers.IO) { container.printThaiCodePageProbe() } }
                    .fold(
                        onSuccess = { printed -> if (printed) PrinterTestStatus.Success else PrinterTestStatus.Unavailable },
                        onFailure = { PrinterTestStatus.Failed },
                    )
            _state.update { it.copy(printerTestStatus = status) }
        }
    }

    override fun onServerUrlChange(value: String) {
        // Only edits state; nothing is stored until save is called.
        _state.update { it.copy(serverUrl = value) }
    }

    override fun save() {
        val trimmed = _state.value.serverUrl.trim()
        if (trimmed.isEmpty() || !isValidUrl(trimmed)) {
            _state.update { it.copy(serverUrlStatus = ServerUrlStatus.Invalid) }
            return
        }
        container.scope.launch {
            withContext(Dispatchers.IO) { container.provisioningStore.setBaseUrl(trimmed.trimEnd('/')) }
            _state.update { it.copy(serverUrlStatus = ServerUrlStatus.Saved) }
        }
    }

    override fun resetToDefault() {
        // Changes the field only; the default is stored when save is called next.
        _state.update { it.copy(serverUrl = AppConfig.defaultServerUrl, serverUrlStatus = ServerUrlStatus.ResetToDefault) }
    }

    /**
     * Any failure is reported as null instead of being thrown to the caller.
     */
    override suspend fun readResetBlockers(): DeviceResetBlockers? =
        withContext(Dispatchers.IO) { runCatching { container.resetBlockers() }.getOrNull() }

    /** Resets provisioning and wipes local data off the main thread. Re-entrance-guarded; flips
     *  [LiteSettingsState.deviceReset] then relaunches, or flips resetFailed when the reset fails. */
    override fun resetDevice() {
        // A call made while a reset is running returns immediately.
        if (!resetting.compareAndSet(false, true)) return
        // Clears a failure left from an earlier attempt before retrying.
        _state.update { it.copy(resetFailed = false) }
        container.scope.launch {
            try {
                // wipeLocalData is handed to the store's reset as a lambda and runs on IO.
                withContext(Dispatchers.IO) { container.provisioningStore.reset { container.wipeLocalData() } }
                // deviceReset is set before the relaunch, so the screen can react even if the
                // relaunch returns.
                _state.update { it.copy(deviceReset = true) }
                container.relaunchAfterReset()
            } catch (c: CancellationException) {
                // Cancellation is rethrown so it ends the coroutine instead of being shown as a
                // failed reset.
                throw c
            } catch (e: Exception) {
                // Any other exception, from the wipe or the relaunch, is shown as resetFailed.
                _state.update { it.copy(resetFailed = true) }
            } finally {
                // Runs on success, failure and cancellation alike, so the guard is always
                // released.
                resetting.set(false)
            }
        }
    }

    /** One-shot: the completed reset has been handled, so clear the flag. */
    fun onDeviceResetHandled() {
        // Call this after acting on deviceReset so the same reset is not handled twice.
        _state.update { it.copy(deviceReset = false) }
    }

    /**
     * A null URL becomes an empty string.
     */
    override fun backOfficeUrl(): String = container.backOfficeProductsUrl().orEmpty()

    /** The Back Office link target for this device's credentials. */
    override fun backOfficeLinkTarget(): BackOfficeLinkTarget? = BackOfficeLinkTarget.of(
        creds = container.provisioningStore.credentials(),
        // Lite's products page in the Back Office.
        returnPath = "/inventories/products",
    )

    /** The share-the-shop payload source built from the Back Office link target. */
    override fun shareShopSource(): ShareShopSource? =
        shareShopSourceOf(backOfficeLinkTarget())

    /**
     * The print runs on IO; the Boolean comes straight from the container.
     */
    override suspend fun printRaw(data: ByteArray): Boolean =
        withContext(Dispatchers.IO) { container.printOnConfiguredPrinter(data) }

    override suspend fun onShopCountryChanged() {
        // Apply the new shop country right away.
        container.refreshShopCountryNow()
    }

    /**
     * Runs the send and pull through LiteSettingsSync. When it reports imported data, paper size,
     * design id and the design list are read again. syncGeneration is increased so observers can
     * notice an import even when those values are unchanged.
     */
    override suspend fun syncNow(): LiteSyncResult {
        val result = sync.run()
        if (result.imported != null) {
            val designs = container.availableReceiptDesigns()
            val active = container.configuredReceiptDesign()
            _state.update { current ->
                current.copy(
                    paperSize = active.size,
                    receiptDesignId = active.receiptDesignId.takeIf { id -> id != EMPTY_UUID },
                    receiptDesigns = designs,
                    syncGeneration = current.syncGeneration + 1,
                )
            }
        }
        // Updated after every sync, whether or not anything was imported.
        _state.update { it.copy(pendingRecords = result.pendingAfter) }
        return result
    }

    private fun isValidUrl(url: String): Boolean =
        runCatching {
            // The URL constructor throws on bad syntax or an unknown protocol, and getOrDefault
            // turns that into false.
            val protocol = URL(url).protocol
            protocol == "http" || protocol == "https"
        }.getOrDefault(false)
}
