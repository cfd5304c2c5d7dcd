package com.garnevel.fullservice.lite.ui.receipts

import com.garnevel.core.model.Receipt
import com.garnevel.core.model.TillTotals
import com.garnevel.core.posui.receipts.AppOrderReceipt
import com.garnevel.core.posui.receipts.ReceiptDateFilter
import com.garnevel.core.posui.receipts.ReceiptDatePreset
import com.garnevel.feature.refund.ReceiptRefund
import java.util.UUID

/**
 * Immutable screen state, replaced through copy(). The defaults describe the screen before any
 * load: nothing selected, no notice, no search, empty takings, past days locked, and no app orders
 * beside the receipts.
 */
data class ReceiptListUiState(
    val loading: Boolean = false,
    val searchTerm: String = "",
    /** Receipts for the selected till/date range. */
    val receipts: List<Receipt> = emptyList(),
    val tableNumbers: Map<UUID, String> = emptyMap(),
    val refunds: Map<UUID, ReceiptRefund> = emptyMap(),
    val selected: Receipt? = null,
    val reprinting: Boolean = false,
    val notice: String = "",
    /** Totals for the listed receipts. */
    val takings: TillTotals = TillTotals(),
    /** Whether older days may be opened. */
    val allowPastDays: Boolean = false,
    /** Quick date presets offered by the screen. */
    val presets: List<ReceiptDatePreset> = emptyList(),
    /** The active till/date-range filter. */
    val dateFilter: ReceiptDateFilter = ReceiptDateFilter(),
    /** App-originated orders listed together with the receipts. */
    val appOrders: List<AppOrderReceipt> = emptyList(),
)
