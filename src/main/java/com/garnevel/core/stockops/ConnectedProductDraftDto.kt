/*
 * Holds the fields for a product draft; only name and code are required, the rest may be null.
 */
package com.garnevel.core.stockops

import java.math.BigDecimal
import java.util.UUID

data class ConnectedProductDraftDto(
    val name: String,
    val code: String,
    val barcode: String?,
    val categoryId: UUID?,
    val sellingPrice: BigDecimal?,
    val taxId: UUID?,
)
