/*
 * Holds one refund row's values, which refundLineItems renders and RefundUiState.canProcess
 * checks.
 */
package com.garnevel.qsr.lite.ui.refund

import java.math.BigDecimal
import java.util.UUID

/**
 * lineItemId is the key the row's minus and plus actions pass to the view model.
 */
data class RefundLineUi(
    val lineItemId: UUID,
    val description: String,
    val unitPrice: BigDecimal,
    val returnable: BigDecimal,
    val returnQty: BigDecimal,
    val refundValue: BigDecimal,
)
