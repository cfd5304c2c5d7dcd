package com.garnevel.core.data.db

/**
 * Trade-in allocation row. Money and weight values are kept as strings.
 */
data class TradeInAllocation(
    val AllocationId: String,
    val GoldBuyBackId: String,
    val BuyBackNo: String,
    val DraftId: String?,
    val CustomerId: String?,
    val OwnerCashierId: String?,
    val OwnerCashierName: String?,
    val TerminalId: String?,
    val Value: String,
    val NetWeightGrams: String,
    val Applied: String,
    val Payout: String,
    val PayoutMethod: String?,
    val PayoutReference: String?,
    val Retained: String,
    val State: String,
    val OperationId: String?,
    val TicketId: String?,
    val Seq: Long,
    val Version: Long,
    val Note: String?,
    val UpdatedAt: String
)
