package com.garnevel.qsr.lite.ui.receipts

import com.garnevel.core.model.Receipt
import com.garnevel.core.model.TillTotals
import com.garnevel.core.posui.receipts.AppOrderReceipt
import com.garnevel.core.posui.receipts.ReceiptDateFilter
import com.garnevel.core.posui.receipts.ReceiptDatePreset
import com.garnevel.feature.refund.ReceiptRefund
import java.util.UUID

/**
 * Everything the receipt list screen renders.
 */
data class ReceiptListUiState(
    val loading: Boolean = false,
    val searchTerm: String = "",
    val receipts: List<Receipt> = emptyList(),
    val tableNumbers: Map<UUID, String> = emptyMap(),
    val refunds: Map<UUID, ReceiptRefund> = emptyMap(),
    val selected: Receipt? = null,
    val reprinting: Boolean = false,
    val notice: String = "",
    val takings: TillTotals = TillTotals(),
    val allowPastDays: Boolean = false,
    val presets: List<ReceiptDatePreset> = emptyList(),
    /** The active date window. */
    val dateFilter: ReceiptDateFilter = ReceiptDateFilter(),
    val appOrders: List<AppOrderReceipt> = emptyList(),
)
