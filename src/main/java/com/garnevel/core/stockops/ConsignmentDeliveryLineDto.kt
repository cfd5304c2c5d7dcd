/*
 * One product line of a consignment delivery: the product's identity, an optional barcode, the
 * quantity received, and the per-unit cost and price.
 */
package com.garnevel.core.stockops

import java.math.BigDecimal
import java.util.UUID

data class ConsignmentDeliveryLineDto(
    val productId: UUID,
    val productCode: String,
    val productName: String,
    val barcode: String?,
    val quantityReceived: BigDecimal,
    val unitCost: BigDecimal,
    val unitPrice: BigDecimal,
)
