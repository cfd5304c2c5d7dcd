/*
 * Holds the settings screen's displayed values as one immutable snapshot, with the printer fields
 * starting from the WaiterPrinterSettings and ThaiTextMode defaults.
 */
package com.garnevel.feature.waiter.ui.settings

import com.garnevel.core.model.PaperSize
import com.garnevel.core.model.ThaiTextMode
import com.garnevel.feature.waiter.printing.WaiterPrinterSettings

/**
 * As a data class, copy yields changed snapshots and equality compares all eight properties.
 */
data class SettingsUiState(
    val serverUrl: String = "",
    val defaultHint: String = "",
    val status: String = "",
    val deviceInfo: String = "",
    val version: String = "",
    val deviceReset: Boolean = false,
    val paperSize: PaperSize = WaiterPrinterSettings.DEFAULT_PAPER_SIZE,
    val thaiTextMode: ThaiTextMode = ThaiTextMode.DEFAULT
)
