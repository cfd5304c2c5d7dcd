package com.garnevel.retail.lite.ui.refund

import java.math.BigDecimal
import java.util.UUID

/**
 * UI model for one refundable line — see [RefundViewModel].
 */
data class RefundLineUi(
    val lineItemId: UUID,
    val description: String,
    val unitPrice: BigDecimal,
    val returnable: BigDecimal,
    val returnQty: BigDecimal,
    val refundValue: BigDecimal,
)
