/*
 * An immutable snapshot of the settings screen's state, where every field defaults to empty, null
 * or false.
 */
package com.garnevel.core.stockops.settings

data class StockOpsSettingsUiState(
    val serverUrl: String = "",
    val defaultHint: UiText? = null,
    val status: UiText? = null,
    val deviceInfo: List<UiText> = emptyList(),
    val deviceReset: Boolean = false,
)
