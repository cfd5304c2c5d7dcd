/*
 * Holds a product's pass-through quantity, amount and cash amount, along with a list of
 * TillClosurePassThroughReceipt entries.
 */
package com.garnevel.core.model

import java.math.BigDecimal
import java.util.UUID

/**
 * passThroughKind is nullable and defaults to null, and receiptDetails defaults to an empty list.
 */
data class TillClosurePassThroughSummary(
    val productId: UUID = EMPTY_UUID,
    val name: String = "",
    val passThroughKind: PassThroughKind? = null,
    val quantity: BigDecimal = BigDecimal.ZERO,
    val amount: BigDecimal = BigDecimal.ZERO,
    val cashAmount: BigDecimal = BigDecimal.ZERO,
    val receiptDetails: List<TillClosurePassThroughReceipt> = emptyList()
)
