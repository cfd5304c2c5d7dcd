package com.garnevel.mixedrice.lite.ui.receipts

import com.garnevel.core.model.Receipt
import com.garnevel.core.model.TillTotals
import com.garnevel.core.posui.receipts.AppOrderReceipt
import com.garnevel.core.posui.receipts.ReceiptDateFilter
import com.garnevel.core.posui.receipts.ReceiptDatePreset
import com.garnevel.feature.refund.ReceiptRefund

/** UI state for the receipt-list screen. */
data class ReceiptListUiState(
    val loading: Boolean = false,
    val searchTerm: String = "",
    val receipts: List<Receipt> = emptyList(),
    val refunds: Map<java.util.UUID, ReceiptRefund> = emptyMap(),
    val selected: Receipt? = null,
    val reprinting: Boolean = false,
    val notice: String = "",
    val takings: TillTotals = TillTotals(),
    val allowPastDays: Boolean = false,
    val presets: List<ReceiptDatePreset> = emptyList(),
    val dateFilter: ReceiptDateFilter = ReceiptDateFilter(),
    val appOrders: List<AppOrderReceipt> = emptyList(),
)
