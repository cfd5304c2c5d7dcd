/*
 * Holds the settings screen state in a StateFlow of SettingsUiState and passes user actions to the
 * shared WaiterContainer. onAppear reads the server URL, a device summary, the paper size and the
 * Thai text mode on the IO dispatcher, then publishes them in one state update. The paper and
 * Thai-mode setters change state first and then persist through the container's scope. Server URL
 * edits stay as draft text in state until save validates and stores them. resetDevice wipes data,
 * raises deviceReset and relaunches, and onDeviceResetHandled lowers the flag again.
 */
package com.garnevel.feature.waiter.ui.settings

import com.garnevel.core.appupdate.UpdateController
import com.garnevel.core.fnbui.BondedPrinterOption
import com.garnevel.core.fnbui.KitchenDestination
import com.garnevel.core.fnbui.KitchenRouting
import com.garnevel.core.i18n.LanguageController
import com.garnevel.core.model.Kitchen
import com.garnevel.core.model.PaperSize
import com.garnevel.core.model.ThaiTextMode
import com.garnevel.feature.waiter.di.WaiterContainer
import com.garnevel.feature.waiter.printing.WaiterPrinterSettings
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** Backs the device settings screen. */
class SettingsViewModel(
    private val container: WaiterContainer,
) {
    /**
     * Only this class writes the mutable flow; observers get the read-only view in state.
     */
    private val _state = MutableStateFlow(SettingsUiState())
    val state: StateFlow<SettingsUiState> = _state.asStateFlow()

    /**
     * These getters read through to the container on each access rather than caching a value.
     */
    val languageController: LanguageController get() = container.languageController
    val kitchenDispatch: Boolean get() = container.config.flavor.kitchenDispatch
    val updateController: UpdateController get() = container.updateController

    /** Supported thermal paper widths for the picker. */
    val paperSizes: List<PaperSize> = WaiterPrinterSettings.SUPPORTED

    /**
     * All reads happen in one IO block that returns a Triple, so state changes once with every
     * loaded field.
     */
    fun onAppear() {
        container.scope.launch {
            val (url, deviceInfo, paperPair) = withContext(Dispatchers.IO) {
                // A stored override wins; when it is null, the build default is used.
                val url = container.provisioningStore.baseUrl() ?: container.config.defaultServerUrl
                val creds = container.provisioningStore.credentials()
                // The summary appears only when the device is provisioned and has credentials. A
                // blank name or code maps to null and listOfNotNull drops it, so deviceNo " " adds
                // no line. A null store name still yields "Store: " with an empty value.
                val deviceInfo = if (container.provisioningStore.isProvisioned() && creds != null) {
                    listOfNotNull(
                        "Store: ${creds.storeName ?: ""}",
                        creds.deviceName?.takeIf { it.isNotBlank() }?.let { "Name: $it" },
                        creds.deviceNo?.takeIf { it.isNotBlank() }?.let { "Code: $it" },
                        "Device: ${container.requestContext.deviceId ?: "-"}",
                        "Mode: ${container.requestContext.terminalMode ?: "-"}",
                        "Status: provisioned",
                    ).joinToString("\n")
                } else {
                    "Not provisioned yet."
                }
                // Paper size and Thai mode are paired so all three results fit in the Triple
                // destructured at the top of the block.
                Triple(url, deviceInfo, container.paperSize() to container.thaiTextMode())
            }
            // copy keeps status, deviceReset and any other unloaded fields as they were.
            _state.update {
                it.copy(
                    serverUrl = url,
                    defaultHint = "This build's default: ${container.config.defaultServerUrl}",
                    deviceInfo = deviceInfo,
                    version = container.config.versionLabel,
                    paperSize = paperPair.first,
                    thaiTextMode = paperPair.second,
                )
            }
        }
    }

    /** Selects the receipt paper width and persists it for the print pipeline. */
    fun setPaperSize(size: PaperSize) {
        // State changes right away; the write runs afterwards on IO in the container's scope.
        _state.update { it.copy(paperSize = size) }
        container.scope.launch {
            withContext(Dispatchers.IO) { container.printerSettings.setPaperSize(size) }
        }
    }

    /** Selects the Thai text printing mode and persists it. */
    fun setThaiTextMode(mode: ThaiTextMode) {
        // Same order as the paper setter: update state first, then persist in the background.
        _state.update { it.copy(thaiTextMode = mode) }
        container.scope.launch {
            withContext(Dispatchers.IO) { container.printerSettings.setThaiTextMode(mode) }
        }
    }

    /** Fires one test print; false on failure. */
    suspend fun testPrint(): Boolean = runCatching { container.testPrint() }.getOrDefault(false)

    /** Cached kitchen list for print-station routing. */
    fun kitchensForRouting(): List<Kitchen> = container.cachedKitchens()

    /** Reloads the kitchen list; empty on failure. */
    suspend fun refreshKitchens(): List<Kitchen> = runCatching { container.refreshKitchens() }.getOrDefault(emptyList())

    /** Current print-station routing config. */
    fun kitchenRouting(): KitchenRouting = container.kitchenRoutingStore.load()

    /** Bonded kitchen printer options for the routing picker. */
    fun bondedKitchenPrinters(): List<BondedPrinterOption> = container.bondedKitchenPrinters()

    fun hasBuiltInPrinter(): Boolean = container.hasBuiltInPrinter()

    /**
     * True whenever the container reports any receipt printer target.
     */
    fun hasReceiptPrinter(): Boolean = container.receiptPrinterTarget() != null

    /** Persists a new kitchen-printer routing config and closes open printer connections. */
    fun saveKitchenRouting(routing: KitchenRouting) {
        // The routing store is written on the calling thread; closeAll is launched afterwards and
        // runs asynchronously.
        container.kitchenRoutingStore.save(routing)
        container.scope.launch { container.printerSpooler.closeAll() }
    }

    /** One-shot kitchen-printer test dispatch. */
    fun testKitchenPrint(
        routing: KitchenRouting,
        destination: KitchenDestination,
        body: ByteArray,
        onResult: (Boolean) -> Unit,
    ) {
        // The result reaches the caller only through onResult; screen state is not touched.
        container.testKitchenPrint(routing, destination, body, onResult)
    }

    /**
     * This only edits the draft text; nothing is stored until save.
     */
    fun onServerUrlChange(value: String) {
        _state.update { it.copy(serverUrl = value) }
    }

    /** Validates, persists, and applies the server URL override. */
    fun save() {
        val url = _state.value.serverUrl.trim()
        if (url.isEmpty() || !isValidUrl(url)) {
            _state.update { it.copy(status = "Enter a valid URL (including http:// or https://).") }
            return
        }
        container.scope.launch {
            withContext(Dispatchers.IO) {
                container.provisioningStore.setBaseUrl(url.trimEnd('/'))
            }
            // The status message is set only after the IO write completes.
            _state.update { it.copy(status = "Saved. Lookups and sync now use this URL.") }
        }
    }

    /** Fills in the build default URL (still needs “Save”). */
    fun resetToDefault() {
        // Only state changes here; the provisioning store keeps its old URL until save runs.
        _state.update {
            it.copy(
                serverUrl = container.config.defaultServerUrl,
                status = "Reset to ${container.config.defaultServerUrl} - tap Save to apply.",
            )
        }
    }

    /**
     * Wipes credentials and local data, then relaunches the app.
     */
    fun resetDevice() {
        // Local data is wiped before provisioning is reset, and both finish before the flag is
        // raised and the relaunch call is made.
        container.scope.launch {
            withContext(Dispatchers.IO) {
                container.wipeLocalData()
                container.provisioningStore.reset()
            }
            // Mark the UI as resetting before relaunch.
            _state.update { it.copy(deviceReset = true) }
            container.relaunchAfterReset()
        }
    }

    /** Clears the resetting flag. */
    fun onDeviceResetHandled() {
        // Lets the UI lower the flag after it has reacted to deviceReset.
        _state.update { it.copy(deviceReset = false) }
    }

    /** Back-office products URL. */
    fun backOfficeUrl(): String? = container.backOfficeProductsUrl()

    /** Syncs the catalog now; null on failure. */
    suspend fun syncNow(): Int? = runCatching { container.syncCatalogNow() }.getOrNull()

    /**
     * Throwable is caught, so any parsing failure counts as invalid.
     */
    private fun isValidUrl(value: String): Boolean = try {
        val url = URL(value)
        url.protocol == "http" || url.protocol == "https"
    } catch (_: Throwable) {
        false
    }
}
