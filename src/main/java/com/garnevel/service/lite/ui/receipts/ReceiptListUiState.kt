package com.garnevel.service.lite.ui.receipts

import com.garnevel.core.model.Receipt
import com.garnevel.core.model.TillTotals
import com.garnevel.core.posui.receipts.ReceiptDateFilter
import com.garnevel.core.posui.receipts.ReceiptDatePreset
import com.garnevel.feature.refund.ReceiptRefund
import java.util.UUID

// ── UI state ──────────────────────────────────────────────────────────────────
data class ReceiptListUiState(
    val loading: Boolean = false,
    val searchTerm: String = "",
    val receipts: List<Receipt> = emptyList(),
    /** Refund status keyed by receipt id. */
    val refunds: Map<UUID, ReceiptRefund> = emptyMap(),
    val selected: Receipt? = null,
    val reprinting: Boolean = false,
    val notice: String = "",
    val takings: TillTotals = TillTotals(),
    val allowPastDays: Boolean = false,
    /** Suggested date presets. */
    val presets: List<ReceiptDatePreset> = emptyList(),
    /** Active date filter. */
    val dateFilter: ReceiptDateFilter = ReceiptDateFilter(),
)
