package com.garnevel.core.stockops.settings

import android.content.Context
import com.garnevel.core.appupdate.relaunchFromScratch
import com.garnevel.core.stockops.R
import com.garnevel.core.stockops.StockOpsContainer
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 운영 설정 VM — 현재 기기 정보 표시 + 서버 URL 변경 + 기기 초기화.
 * API 호출 없음(로컬 프로비저닝 스토어만 사용). 리소스 문구는 [UiText], 운영값/스토어값은 인자로 보간.
 * 코루틴은 [StockOpsContainer.scope] 에서 실행한다.
 */
class StockOpsSettingsViewModel(
    private val appContext: Context,
    private val container: StockOpsContainer,
    private val wipeLocalData: suspend () -> Unit,
) {
    private val _state = MutableStateFlow(StockOpsSettingsUiState())
    val state: StateFlow<StockOpsSettingsUiState> = _state.asStateFlow()

    /**
     * 프로비저닝 스토어에서 현재 서버/기기 정보를 읽어 표시.
     * 스토어 접근은 IO 스레드(`withContext(IO)`), 상태 갱신은 [StockOpsContainer.scope].
     */
    fun onAppear() {
        container.scope.launch {
            val store = container.provisioningStore
            val (url, items) = withContext(Dispatchers.IO) {
                val storedBaseUrl = store.baseUrl() ?: container.defaultServerUrl
                val creds = store.credentials()
                // The details are listed only when the store is provisioned and has credentials.
                // Otherwise a single "not provisioned" line is shown.
                val summary = if (store.isProvisioned() && creds != null) {
                    listOfNotNull(
                        // credentials 의 이름 필드는 nullable — 비어있지 않을 때만 UiText 로 감싼다(아니면 null →
                        // listOfNotNull 로 목록에서 제외).
                        creds.storeName?.takeIf { it.isNotBlank() }?.let {
                            UiText.res(R.string.stockops_settings_store, it)
                        },
                        creds.deviceName?.takeIf { it.isNotBlank() }?.let {
                            UiText.res(R.string.stockops_settings_device_name, it)
                        },
                        creds.deviceNo?.takeIf { it.isNotBlank() }?.let {
                            UiText.res(R.string.stockops_settings_device_code, it)
                        },
                        UiText.res(
                            R.string.stockops_settings_device_id,
                            container.requestContext.deviceId ?: "-",
                        ),
                        UiText.res(R.string.stockops_settings_provisioned),
                    )
                } else {
                    listOf(UiText.res(R.string.stockops_settings_not_provisioned))
                }
                storedBaseUrl to summary
            }
            // This replaces any server URL the user had typed with the stored or default value.
            _state.update {
                it.copy(
                    serverUrl = url,
                    defaultHint = UiText.res(
                        R.string.stockops_settings_default_hint,
                        container.defaultServerUrl,
                    ),
                    deviceInfo = items,
                )
            }
        }
    }

    fun onServerUrlChange(value: String) {
        _state.update { it.copy(serverUrl = value) }
    }

    fun save() {
        // Surrounding spaces are ignored for validation and saving, but serverUrl in state keeps
        // them.
        val url = _state.value.serverUrl.trim()
        if (url.isEmpty() || !isValidUrl(url)) {
            _state.update { it.copy(status = UiText.res(R.string.stockops_settings_invalid_url)) }
            return
        }
        container.scope.launch {
            withContext(Dispatchers.IO) {
                // A trailing '/' is removed before storing, so ".../api/" is saved as ".../api".
                // The value shown in state keeps its slash.
                container.provisioningStore.setBaseUrl(url.trimEnd('/'))
            }
            // The success message is shown through errorText, the same field used for errors.
            _state.update { it.copy(status = UiText.res(R.string.stockops_settings_saved)) }
        }
    }

    /** 기본 서버 주소로 채우고 안내 문구를 표시. */
    fun resetToDefault() {
        _state.update {
            it.copy(
                serverUrl = container.defaultServerUrl,
                status = UiText.res(
                    R.string.stockops_settings_reset_hint,
                    container.defaultServerUrl,
                ),
            )
        }
    }

    /**
     * 기기 초기화 — [wipeLocalData] 로 로컬 상태를 지우고, 성공하면 프로비저닝을 초기화한 뒤
     * "다시 시작" 상태를 올리고 앱을 처음부터 재실행한다. wipe 실패 시 오류 메시지만 남긴다.
     */
    fun resetDevice() {
        container.scope.launch {
            val ok = withContext(Dispatchers.IO) {
                // runCatching turns a wipe failure into false instead of an exception, and the
                // provisioning reset runs only after the wipe has succeeded.
                runCatching { wipeLocalData() }
                    .onSuccess { container.provisioningStore.reset() }
                    .isSuccess
            }
            if (!ok) {
                _state.update {
                    it.copy(status = UiText.res(R.string.stockops_settings_reset_failed))
                }
                return@launch
            }
            // The restart flag is raised before relaunching so the UI can react; it stays set
            // until onDeviceResetHandled clears it.
            _state.update { it.copy(deviceReset = true) }
            relaunchFromScratch(appContext)
        }
    }

    /** 재시작 안내 처리 완료 — 재시작 플래그를 내린다. */
    fun onDeviceResetHandled() {
        _state.update { it.copy(deviceReset = false) }
    }

    /**
     * The URL constructor throws when there is no scheme or the scheme is unknown, and that counts
     * as invalid. A parsed URL with a scheme other than http or https is also rejected.
     */
    private fun isValidUrl(url: String): Boolean = runCatching {
        val parsed = URL(url)
        parsed.protocol == "http" || parsed.protocol == "https"
    }.getOrDefault(false)
}
