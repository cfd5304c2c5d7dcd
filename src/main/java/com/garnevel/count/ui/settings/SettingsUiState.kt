package com.garnevel.count.ui.settings

/** UI state for [SettingsScreen]. */
data class SettingsUiState(
    val serverUrl: String = "",
    val defaultHint: String = "",
    val status: String = "",
    val deviceInfo: String = "",
    val version: String = "",
    val deviceReset: Boolean = false,
)
