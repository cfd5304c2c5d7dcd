/*
 * Keyed product quantity as a decimal, flagged by whether it was sent.
 */
package com.garnevel.core.provisioning.kitchenstock

import java.math.BigDecimal
import java.util.UUID

data class StockLine(
    val key: String,
    val productId: UUID,
    val quantity: BigDecimal,
    val sent: Boolean,
)
