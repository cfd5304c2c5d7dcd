/*
 * One refundable line: returnQty stays between zero and returnable, and refundValue follows
 * returnQty.
 */
package com.garnevel.service.lite.ui.refund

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
