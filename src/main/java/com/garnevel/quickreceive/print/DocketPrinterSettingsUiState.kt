package com.garnevel.quickreceive.print

import androidx.annotation.StringRes
import com.garnevel.core.hardware.BondedBluetoothPrinter
import com.garnevel.core.model.ThaiTextMode

/** UI model for the QuickReceive docket-printer settings screen. */
data class DocketPrinterSettingsUiState(
    val selection: DocketPrinterSelection = DocketPrinterSelection(),
    val isSunmiDevice: Boolean = false,
    val thaiTextMode: ThaiTextMode = ThaiTextMode.DEFAULT,
    /** Bonded (already-paired) Bluetooth printers. */
    val bondedPrinters: List<BondedBluetoothPrinter> = emptyList(),
    val needsBluetoothPermission: Boolean = false,
    val resolution: DocketTargetResolution = DocketTargetResolution.Missing(NoPrinterReason.NonePaired),
    val printing: Boolean = false,
    /** Status string resource id (+ optional detail arg); null = no status. */
    @StringRes val statusId: Int? = null,
    val statusArg: String? = null,
    val statusIsError: Boolean = false,
)
