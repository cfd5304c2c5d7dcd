/*
 * Records a receipt id with an amount and a cash amount, and each field has a default.
 */
package com.garnevel.core.model

import java.math.BigDecimal
import java.util.UUID

data class TillClosurePassThroughReceipt(
    val receiptId: UUID = EMPTY_UUID,
    val amount: BigDecimal = BigDecimal.ZERO,
    val cashAmount: BigDecimal = BigDecimal.ZERO
)
