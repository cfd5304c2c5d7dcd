/*
 * Immutable summary of one delivery: its id, display name, and aggregated line count and total
 * quantity.
 */
package com.garnevel.core.stockops

import java.math.BigDecimal
import java.util.UUID

data class CounterSessionDelivery(
    val deliveryId: UUID,
    val displayName: String,
    val lineCount: Int,
    val totalQuantity: BigDecimal,
)
