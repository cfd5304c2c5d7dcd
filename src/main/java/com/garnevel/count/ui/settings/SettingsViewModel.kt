/*
 * Backs a settings screen by holding a SettingsUiState in a StateFlow that every method changes
 * through update. onAppear reads the stored server URL, falling back to the build default, and
 * builds a provisioning summary on the IO dispatcher, then publishes both. URL edits stay in
 * memory until save validates and stores them, and resetToDefault likewise needs save. resetDevice
 * wipes data, sets deviceReset and relaunches; onDeviceResetHandled clears the flag.
 */
package com.garnevel.count.ui.settings

import com.garnevel.core.appupdate.UpdateController
import com.garnevel.core.i18n.LanguageController
import com.garnevel.count.AppConfig
import com.garnevel.count.AppVersion
import com.garnevel.count.di.AppContainer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class SettingsViewModel(private val container: AppContainer) {

    private val _state = MutableStateFlow(SettingsUiState())
    val state: StateFlow<SettingsUiState> = _state.asStateFlow()

    val languageController: LanguageController get() = container.languageController

    val updateController: UpdateController get() = container.updateController

    fun onAppear() {
        container.scope.launch {
            // Store reads run on the IO dispatcher, and the Triple built below is destructured
            // here back on the launching context.
            val (url, info, defaultUrl) = kotlinx.coroutines.withContext(Dispatchers.IO) {
                val overridden = container.provisioningStore.baseUrl() ?: AppConfig.defaultServerUrl
                val creds = container.provisioningStore.credentials()
                val info =
                    if (container.provisioningStore.isProvisioned() && creds != null) {
                        // listOfNotNull drops the Name and Code lines when they are null or blank,
                        // so a blank deviceName gives no Name line, while the Store line always
                        // appears, even with an empty name.
                        listOfNotNull(
                            "Store: ${creds.storeName.orEmpty()}",
                            creds.deviceName?.takeIf { it.isNotBlank() }?.let { "Name: $it" },
                            creds.deviceNo?.takeIf { it.isNotBlank() }?.let { "Code: $it" },
                            "Device: ${container.requestContext.deviceId ?: "-"}",
                            "Status: provisioned",
                        ).joinToString("\n")
                    } else {
                        "Not provisioned yet."
                    }
                Triple(overridden, info, AppConfig.defaultServerUrl)
            }
            // copy keeps status and deviceReset but replaces serverUrl, so an unsaved edit is
            // overwritten each time onAppear runs.
            _state.update {
                it.copy(
                    serverUrl = url,
                    defaultHint = "This build's default: ${defaultUrl}",
                    deviceInfo = info,
                    version = AppVersion.full,
                )
            }
        }
    }

    fun onServerUrlChange(value: String) {
        _state.update { it.copy(serverUrl = value) }
    }

    fun save() {
        val url = _state.value.serverUrl.trim()
        if (url.isEmpty() || !isValidUrl(url)) {
            _state.update { it.copy(status = "Enter a valid URL (including http:// or https://).") }
            return
        }
        container.scope.launch {
            kotlinx.coroutines.withContext(Dispatchers.IO) {
                container.provisioningStore.setBaseUrl(url.trimEnd('/'))
            }
            _state.update { it.copy(status = "Saved. Lookups and sync now use this URL.") }
        }
    }

    fun resetToDefault() {
        _state.update {
            it.copy(
                serverUrl = AppConfig.defaultServerUrl,
                status = "Reset to ${AppConfig.defaultServerUrl} -- tap Save to apply.",
            )
        }
    }

    /**
     * Settings -> Reset device: wipe local data and the provisioning store, then flip
     * [SettingsUiState.deviceReset] and relaunch the app.
     */
    fun resetDevice() {
        container.scope.launch {
            kotlinx.coroutines.withContext(Dispatchers.IO) {
                container.wipeLocalData()
                container.provisioningStore.reset()
            }
            // The flag is set only after the wipe and store reset finish, and before the relaunch.
            _state.update { it.copy(deviceReset = true) }
            container.relaunchAfterReset()
        }
    }

    /** Clears the resetting flag once the screen has handled a reset. */
    fun onDeviceResetHandled() {
        _state.update { it.copy(deviceReset = false) }
    }

    /**
     * java.net.URL throws for a missing or unknown protocol, and runCatching turns any throw into
     * false.
     */
    private fun isValidUrl(url: String): Boolean = runCatching {
        val u = java.net.URL(url)
        u.protocol == "http" || u.protocol == "https"
    }.getOrDefault(false)
}
