/*
 * Immutable retail product record; barcode, category, tax and selling price are nullable and may
 * be absent.
 */
package com.garnevel.core.stockops

import java.math.BigDecimal
import java.util.UUID

data class ConnectedRetailProductDto(
    val productId: UUID,
    val code: String,
    val barcode: String?,
    val name: String,
    val categoryId: UUID?,
    val category: String?,
    val taxId: UUID?,
    val sellingPrice: BigDecimal?,
    val isConsignment: Boolean,
)
