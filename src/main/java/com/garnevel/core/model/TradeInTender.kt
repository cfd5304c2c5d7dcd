/*
 * One trade-in used as tender: its value, the amount applied, the payout and how that payout
 * splits between cash and bank.
 */
package com.garnevel.core.model

import java.math.BigDecimal
import java.util.UUID

data class TradeInTender(
    val allocationId: UUID,
    val goldBuyBackId: UUID,
    val value: BigDecimal,
    val applied: BigDecimal,
    val payout: BigDecimal,
    val payoutMethod: String? = null,
    val payoutReference: String? = null,
    val retained: BigDecimal = BigDecimal.ZERO,
    val payoutCashAmount: BigDecimal = BigDecimal.ZERO,
    val payoutBankAmount: BigDecimal = BigDecimal.ZERO
)
