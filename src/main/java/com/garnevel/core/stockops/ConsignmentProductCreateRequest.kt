/*
 * Gathers product, supplier and store IDs, name and selling price, with defaults for code, unit,
 * an absent photo and JPEG photo type.
 */
package com.garnevel.core.stockops

import java.io.File
import java.math.BigDecimal
import java.util.UUID

data class ConsignmentProductCreateRequest(
    val productId: UUID,
    val supplierId: UUID,
    val storeId: UUID,
    val name: String,
    val code: String = "",
    val sellingPrice: BigDecimal,
    val unit: String = "each",
    val photo: File? = null,
    val photoMimeType: String = "image/jpeg",
)
