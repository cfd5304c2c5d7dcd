package com.garnevel.core.data.db

/**
 * Trade-in allocation row. Money and weight values are kept as strings.
 */
data class TradeInAllocation(
    val allocationId: String,
    val goldBuyBackId: String,
    val buyBackNo: String,
    val draftId: String?,
    val customerId: String?,
    val ownerCashierId: String?,
    val ownerCashierName: String?,
    val terminalId: String?,
    val value: String,
    val netWeightGrams: String,
    val applied: String,
    val payout: String,
    val payoutMethod: String?,
    val payoutReference: String?,
    val retained: String,
    val state: String,
    val operationId: String?,
    val ticketId: String?,
    val seq: Long,
    val version: Long,
    val note: String?,
    val updatedAt: String
)
