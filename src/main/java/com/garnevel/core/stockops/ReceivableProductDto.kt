package com.garnevel.core.stockops

import java.math.BigDecimal
import java.util.UUID

/** A product that can be received into stock. */
data class ReceivableProductDto(
    val productId: UUID,
    val code: String,
    val sku: String?,
    val name: String,
    val category: String?,
    val unitCost: BigDecimal,
    val sellingPrice: BigDecimal?,
    val isConsignment: Boolean,
    val consignmentSupplierId: UUID?,
)
