/*
 * Backs the settings screen with one `LiteSettingsState` flow that every action changes by copying
 * the current value. `onAppear` reads provisioning, device identity, the outbox count and the
 * printer and receipt configuration, publishes them with `loaded` set, then lists bonded Bluetooth
 * printers. Printer actions first save a changed printer selection through the container, then
 * mirror it in state and clear any earlier test result. Printer tests, URL saving, device reset
 * and sync run as coroutines on the container scope. A test is ignored while another is shown as
 * running, and a reset is ignored while another is in flight.
 */
package com.garnevel.service.lite.ui.settings

import com.garnevel.core.hardware.SunmiPrinterConnection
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
import com.garnevel.core.provisioning.BackOfficeLinkTarget
import com.garnevel.service.lite.AppConfig
import com.garnevel.service.lite.AppVersion
import com.garnevel.service.lite.di.AppContainer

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

class SettingsViewModel(private val container: AppContainer) : LiteSettingsActions {
    /**
     * Every screen value lives in this one flow; `state` exposes it read-only, so only this class
     * changes it.
     */
    private val _state = MutableStateFlow(LiteSettingsState())
    val state: StateFlow<LiteSettingsState> = _state.asStateFlow()

    /** Drives the Settings → Sync action: sends queued records, pulls the catalog and counts what is pending. */
    private val sync = LiteSettingsSync(
        scope = container.scope,
        sendQueued = { container.sendQueuedNow() },
        pullCatalog = { container.syncCatalogNow { } ?: 0 },
        countPending = { container.outbox.pendingCount() },
    )

    /**
     * These getters read the container on each access instead of copying the values into state.
     */
    val languageController get() = container.languageController

    val zoomController get() = container.zoomController

    val updateController get() = container.updateController

    val online get() = container.connectivityMonitor.online

    /** The pending-outbox count for the Sync header, read through the sync adapter. */
    suspend fun readPending(): Long? = sync.pendingRecords()

    /**
     * Store a [SettingsViewModel.readPending] result as the pending count:
     * a number is the count, null leaves the count unknown.
     */
    fun showPending(count: Long?) {
        _state.update { current -> current.copy(pendingRecords = count) }
    }

    fun onAppear() {
        container.scope.launch {
            // Store reads run on the IO dispatcher.
            val (url, identity, pending) = withContext(Dispatchers.IO) {
                // A null stored URL falls back to the configured default.
                val url = container.provisioningStore.baseUrl() ?: AppConfig.defaultServerUrl
                val credentials = container.provisioningStore.credentials()
                val profile = container.provisioningStore.isProvisioned()
                // Prefer the cached device row's name and number, falling back to the
                // locally stored credentials.
                val device = runCatching {
                    // With no device id the lookup is skipped, and a failed lookup becomes null,
                    // so the names below fall back to the credentials.
                    container.requestContext.deviceId?.let { container.posDeviceStore.byId(it) }
                }.getOrNull()
                // A blank cached name counts as missing, so a device row named "" yields the
                // credentials' name, or "" when there are no credentials either.
                val deviceName = device?.name?.takeIf { it.isNotBlank() } ?: credentials?.deviceName ?: ""
                val deviceNo = device?.no?.takeIf { it.isNotBlank() } ?: credentials?.deviceNo ?: ""
                // Identity is built only when the store reports a profile and credentials exist;
                // in every other case the device section gets null. A missing request device id
                // shows as "-".
                val identity = if (profile && credentials != null) {
                    LiteDeviceIdentity(
                        storeName = credentials.storeName ?: "",
                        deviceName = deviceName,
                        deviceNo = deviceNo,
                        deviceId = container.requestContext.deviceId?.toString() ?: "-",
                    )
                } else {
                    null
                }
                // `null` (not `0`) when the store read fails.
                val pending: Long? = runCatching { container.outbox.pendingCount() }.getOrNull()

                // The Triple carries the three IO results out of `withContext`.
                Triple(url, identity, pending)
            }
            // These printer and receipt reads sit outside the IO block.
            val printerSelection = container.printerSelection()
            val receiptDesigns = container.availableReceiptDesigns()
            val defaultReceiptDesign = container.configuredReceiptDesign()
            // An `EMPTY_UUID` design id is stored as null, so "no design chosen" is a single value
            // in state.
            _state.update {
                it.copy(
                    device = identity,
                    serverUrl = url,
                    defaultServerUrl = AppConfig.defaultServerUrl,
                    version = AppVersion.full,
                    versionName = AppVersion.semantic,
                    printerMode = printerSelection.mode,
                    thaiTextMode = container.thaiTextMode(),
                    thaiCodePage = printerSelection.thaiCodePage,
                    bluetoothPrinterAddress = printerSelection.bluetoothAddress,
                    builtInPrinterAvailable = SunmiPrinterConnection.isSunmiDevice(),
                    paperSize = defaultReceiptDesign.size,
                    receiptDesignId = defaultReceiptDesign.receiptDesignId.takeIf { id -> id != EMPTY_UUID },
                    receiptDesigns = receiptDesigns,
                    pendingRecords = pending,
                    loaded = true,
                )
            }
            // Runs after the main update, so its own update adds the printer list on top of the
            // loaded state.
            refreshPrinters()
        }
    }

    override fun selectPrinterMode(mode: PrinterMode) {
        // The Bluetooth address shown in state is saved together with the new mode, so switching
        // away from Bluetooth and back keeps the chosen printer.
        val selection = container.printerSelection().copy(mode = mode, bluetoothAddress = _state.value.bluetoothPrinterAddress)
        container.savePrinterSelection(selection)
        // The Thai text mode is read back from the container after the save instead of being kept
        // from before.
        _state.update {
            it.copy(
                printerMode = mode,
                thaiTextMode = container.thaiTextMode(),
                printerTestStatus = PrinterTestStatus.None,
            )
        }
    }

    override fun selectBluetoothPrinter(address: String) {
        // Picking a Bluetooth printer also forces Bluetooth mode, whatever mode was saved before.
        val selection = container.printerSelection().copy(
            mode = PrinterMode.Bluetooth,
            bluetoothAddress = address,
        )
        container.savePrinterSelection(selection)
        _state.update {
            it.copy(
                printerMode = PrinterMode.Bluetooth,
                bluetoothPrinterAddress = address,
                printerTestStatus = PrinterTestStatus.None,
            )
        }
    }

    override fun selectPaperSize(size: PaperSize) {
        val selection = container.printerSelection().copy(paperSize = size)
        container.savePrinterSelection(selection)
        _state.update { it.copy(paperSize = size, printerTestStatus = PrinterTestStatus.None) }
    }

    override fun selectReceiptDesign(receiptDesignId: UUID) {
        val design = _state.value.receiptDesigns.firstOrNull { it.receiptDesignId == receiptDesignId }
        val selection = container.printerSelection()
        // A known design leaves the paper size unset so the design's own size applies.
        val paperSize = selection.paperSize ?: if (design == null) _state.value.paperSize else null
        container.savePrinterSelection(
            selection.copy(
                paperSize = paperSize,
                receiptDesignId = receiptDesignId,
            ),
        )
        // The shown paper size is read back from the configured design after saving, so it
        // reflects the rule above.
        _state.update {
            it.copy(
                paperSize = container.configuredReceiptDesign().size,
                receiptDesignId = receiptDesignId,
                printerTestStatus = PrinterTestStatus.None,
            )
        }
    }

    override fun refreshPrinters() {
        // Without the connect permission no bonded devices are queried; the list is empty and the
        // flag tells the screen to ask.
        val needsPermission = !container.hasBluetoothConnectPermission()
        val devices = if (needsPermission) emptyList() else container.bondedBluetoothPrinters()
        _state.update {
            it.copy(
                bluetoothPrinters = devices,
                bluetoothPermissionRequired = needsPermission,
            )
        }
    }

    override fun testPrinter() {
        // While a test shows Testing, a second tap returns here without printing again.
        if (_state.value.printerTestStatus == PrinterTestStatus.Testing) return
        _state.update { it.copy(printerTestStatus = PrinterTestStatus.Testing) }
        container.scope.launch {
            // True gives Success, false gives Unavailable, and a thrown error gives Failed.
            val status = runCatching { withContext(Dispatchers.IO) { container.testConfiguredPrinter() } }
                .fold(
                    onSuccess = { printed -> if (printed) PrinterTestStatus.Success else PrinterTestStatus.Unavailable },
                    onFailure = { PrinterTestStatus.Failed },
                )
            _state.update { it.copy(printerTestStatus = status) }
        }
    }

    override fun selectThaiTextMode(mode: ThaiTextMode) {
        // The chosen flag records that the Thai text mode was picked here rather than left at its
        // starting value.
        val selection = container.printerSelection().copy(thaiTextMode = mode, thaiTextModeChosen = true)
        container.savePrinterSelection(selection)
        _state.update { it.copy(thaiTextMode = mode, printerTestStatus = PrinterTestStatus.None) }
    }

    override fun selectThaiCodePage(page: Int) {
        // Only the code page changes; the saved Thai text mode settings are left untouched.
        val selection = container.printerSelection().copy(thaiCodePage = page)
        container.savePrinterSelection(selection)
        _state.update { it.copy(thaiCodePage = page, printerTestStatus = PrinterTestStatus.None) }
    }

    override fun printThaiCodePageTest() {
        // Shares the Testing status with `testPrinter`, so a code-page probe and a printer test
        // cannot overlap through these calls.
        if (_state.value.printerTestStatus == PrinterTestStatus.Testing) return
        _state.update { it.copy(printerTestStatus = PrinterTestStatus.Testing) }
        container.scope.launch {
            // The probe's result maps to the same statuses as the printer test.
            val status = runCatching { withContext(Dispatchers.IO) { container.printThaiCodePageProbe() } }
                .fold(
                    onSuccess = { printed -> if (printed) PrinterTestStatus.Success else PrinterTestStatus.Unavailable },
                    onFailure = { PrinterTestStatus.Failed },
                )
            _state.update { it.copy(printerTestStatus = status) }
        }
    }

    override fun onServerUrlChange(value: String) {
        // Only the field changes; nothing is stored until `save`.
        _state.update { it.copy(serverUrl = value) }
    }

    override fun save() {
        val url = _state.value.serverUrl.trim()
        if (url.isEmpty() || !isValidUrl(url)) {
            _state.update { it.copy(serverUrlStatus = ServerUrlStatus.Invalid) }
            return
        }
        container.scope.launch {
            // The trailing slash is stripped only in the stored value; the field keeps what was
            // typed, and the status turns Saved after the write finishes.
            withContext(Dispatchers.IO) { container.provisioningStore.setBaseUrl(url.trimEnd('/')) }
            _state.update { it.copy(serverUrlStatus = ServerUrlStatus.Saved) }
        }
    }

    override fun resetToDefault() {
        // Resets only the field and its status; the default is stored only if `save` is called
        // next.
        _state.update {
            it.copy(
                serverUrl = AppConfig.defaultServerUrl,
                serverUrlStatus = ServerUrlStatus.ResetToDefault,
            )
        }
    }

    /** Guards against a second device reset starting while one is in flight. */
    private val resetting = AtomicBoolean(false)

    /**
     * Best-effort preflight on the IO dispatcher: any error degrades to
     * `null`, an unknown count.
     */
    override suspend fun readResetBlockers(): DeviceResetBlockers? = withContext(Dispatchers.IO) {
        runCatching { container.resetBlockers() }.getOrNull()
    }

    override fun resetDevice() {
        // Only the caller that flips the flag from false to true starts a reset; other calls
        // return at once.
        if (!resetting.compareAndSet(false, true)) return
        _state.update { it.copy(resetFailed = false) }
        container.scope.launch {
            try {
                // Reset provisioning on the IO dispatcher, wiping local data along the way.
                withContext(Dispatchers.IO) {
                    // Local data is wiped through the block handed to the provisioning reset.
                    container.provisioningStore.reset { container.wipeLocalData() }
                }
                // One-shot signal for the host, consumed by onDeviceResetHandled.
                _state.update { it.copy(deviceReset = true) }
                // Restart the app now that the device is reset.
                container.relaunchAfterReset()
            } catch (e: CancellationException) {
                // Cancellation is passed on so the coroutine still cancels instead of being
                // reported as a failed reset.
                throw e
            } catch (e: Exception) {
                // On failure `deviceReset` stays false and only the failure flag is raised.
                _state.update { it.copy(resetFailed = true) }
            } finally {
                // Allow another reset attempt.
                resetting.set(false)
            }
        }
    }

    /**
     * Consume the one-shot [LiteSettingsState.deviceReset] signal.
     */
    fun onDeviceResetHandled() {
        _state.update { it.copy(deviceReset = false) }
    }

    /**
     * A null products URL becomes an empty string.
     */
    override fun backOfficeUrl(): String = container.backOfficeProductsUrl().orEmpty()

    /** The back-office products link target for the stored credentials. */
    override fun backOfficeLinkTarget(): BackOfficeLinkTarget? =
        BackOfficeLinkTarget.of(container.provisioningStore.credentials(), "/inventories/products")

    override suspend fun syncNow(): LiteSyncResult {
        // A non-null `imported` marks that a catalog import took place.
        val result = sync.run()
        // After a catalog import, re-read the receipt designs (same reads as
        // onAppear) and bump the generation so the host re-renders.
        if (result.imported != null) {
            val designs = container.availableReceiptDesigns()
            val design = container.configuredReceiptDesign()
            _state.update {
                it.copy(
                    receiptDesigns = designs,
                    paperSize = design.size,
                    receiptDesignId = design.receiptDesignId.takeIf { id -> id != EMPTY_UUID },
                    syncGeneration = it.syncGeneration + 1,
                )
            }
        }
        // The pending count is replaced after every sync, whether or not anything was imported.
        _state.update { it.copy(pendingRecords = result.pendingAfter) }
        return result
    }

    private fun isValidUrl(url: String): Boolean = runCatching {
        val scheme = URL(url).protocol
        scheme == "http" || scheme == "https"
    }.getOrDefault(false)
}
