/*
 * Immutable per-product settlement figures; delivered, POS-sold, expected remaining, unit price
 * and payable amount are required, while the other quantities are nullable.
 */
package com.garnevel.core.stockops

import java.math.BigDecimal
import java.util.UUID

/**
 * Both undelivered flags default to false when a caller omits them.
 */
data class ConsignmentSettlementLineDto(
    val productId: UUID,
    val productCode: String,
    val productName: String,
    val deliveredQuantity: BigDecimal,
    val returnedQuantity: BigDecimal?,
    val collectedQuantity: BigDecimal?,
    val wasteQuantity: BigDecimal?,
    val ownUseQuantity: BigDecimal?,
    val closingCountQuantity: BigDecimal?,
    val posSoldQuantity: BigDecimal,
    val expectedRemainingQuantity: BigDecimal,
    val unitPriceSnapshot: BigDecimal,
    val payableAmount: BigDecimal,
    val isUndelivered: Boolean = false,
    val isUndeliveredAccepted: Boolean = false
)
