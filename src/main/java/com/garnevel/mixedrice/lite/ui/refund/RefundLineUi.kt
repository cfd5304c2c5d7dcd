package com.garnevel.mixedrice.lite.ui.refund

import java.math.BigDecimal

/** One line in the refund panel: how much can still be returned and the chosen qty. */
data class RefundLineUi(
    val lineItemId: java.util.UUID,
    val description: String,
    val unitPrice: BigDecimal,
    val returnable: BigDecimal,
    val returnQty: BigDecimal,
    val refundValue: BigDecimal,
)
