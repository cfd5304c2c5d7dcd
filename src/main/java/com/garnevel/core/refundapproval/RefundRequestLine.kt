/*
 * One refund line: line item and product ids, description, quantity and amount.
 */
package com.garnevel.core.refundapproval

import java.math.BigDecimal
import java.util.UUID

data class RefundRequestLine(
    val lineItemId: UUID,
    val productId: UUID,
    val description: String,
    val quantity: BigDecimal,
    val amount: BigDecimal,
)
