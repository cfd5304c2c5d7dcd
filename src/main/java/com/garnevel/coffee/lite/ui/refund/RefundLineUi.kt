/*
 * Immutable row state for one refund line, keyed by a UUID, with prices and quantities held as
 * BigDecimal.
 */
package com.garnevel.coffee.lite.ui.refund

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
