/*
 * One refund line as shown on screen. Amounts are BigDecimal, and lineItemId identifies the line
 * to the view model.
 */
package com.garnevel.fullservice.lite.ui.refund

import java.math.BigDecimal
import java.util.UUID

data class RefundLineUi(
    val lineItemId: UUID,
    val description: String,
    val unitPrice: BigDecimal,
    val returnable: BigDecimal,
    val returnQty: BigDecimal,
    val refundValue: BigDecimal,
)
