/*
 * Immutable snapshot of what the receipt list screen shows: search term, loaded receipts, refund
 * state, selection, reprint progress, till takings and date filtering. Every field has a default,
 * so ReceiptListUiState() is the empty, not-loading state.
 */
package com.garnevel.retail.lite.ui.receipts

import com.garnevel.core.model.Receipt
import com.garnevel.core.model.TillTotals
import com.garnevel.core.posui.receipts.AppOrderReceipt
import com.garnevel.core.posui.receipts.ReceiptDateFilter
import com.garnevel.core.posui.receipts.ReceiptDatePreset
import com.garnevel.core.refundapproval.RefundRequestInfo
import com.garnevel.feature.refund.ReceiptRefund

import java.util.UUID

data class ReceiptListUiState(
    val loading: Boolean = false,
    val searchTerm: String = "",
    val receipts: List<Receipt> = emptyList(),
    val refunds: Map<UUID, ReceiptRefund> = emptyMap(),
    val refundRequests: Map<UUID, RefundRequestInfo> = emptyMap(),
    val selected: Receipt? = null,
    val reprinting: Boolean = false,
    val notice: String = "",
    val takings: TillTotals = TillTotals(),
    val allowPastDays: Boolean = false,
    val presets: List<ReceiptDatePreset> = emptyList(),
    val dateFilter: ReceiptDateFilter = ReceiptDateFilter(),
    val appOrders: List<AppOrderReceipt> = emptyList(),
)
