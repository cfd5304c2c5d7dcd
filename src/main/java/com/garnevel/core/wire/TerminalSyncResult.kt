package com.garnevel.core.wire

/**
 * Terminal sync reply. Decoded from array slots: 0 = success, 2 = errorMessage,
 * 3 = supersededStockTakeCount, 5 = closedTillNos (empty when absent or nil,
 * blank entries dropped); other slots are skipped.
 */
data class TerminalSyncResult(
    val success: Boolean,
    val errorMessage: String?,
    val supersededStockTakeCount: Int = 0,
    val closedTillNos: List<String> = emptyList(),
)
