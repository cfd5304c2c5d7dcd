/*
 * Holds one product's codes, category, tax, cost and optional selling price, and whether it is a
 * consignment item from which supplier.
 */
package com.garnevel.core.stockops

import java.math.BigDecimal
import java.util.UUID

/**
 * Nothing here requires consignmentSupplierId to be set when isConsignment is true.
 */
data class ConsignmentVendorProductDto(
    val productId: UUID,
    val code: String,
    val sku: String?,
    val barcode: String?,
    val name: String,
    val categoryId: UUID?,
    val category: String?,
    val taxId: UUID?,
    val unitCost: BigDecimal,
    val sellingPrice: BigDecimal?,
    val isConsignment: Boolean,
    val consignmentSupplierId: UUID?,
)
