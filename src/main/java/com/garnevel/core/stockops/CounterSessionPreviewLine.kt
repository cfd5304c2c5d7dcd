/*
 * Immutable preview row giving one vendor product's SKU, name, unit name and quantity.
 */
package com.garnevel.core.stockops

import java.math.BigDecimal
import java.util.UUID

data class CounterSessionPreviewLine(
    val vendorProductId: UUID,
    val sku: String,
    val name: String,
    val unitName: String,
    val quantity: BigDecimal,
)
