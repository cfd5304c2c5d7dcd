/*
 * Immutable product record pairing nullable sku and price with a required matchedOn string.
 */
package com.garnevel.core.stockops

import java.math.BigDecimal
import java.util.UUID

data class ConnectedSuggestedProductDto(
    val productId: UUID,
    val code: String,
    val sku: String?,
    val name: String,
    val sellingPrice: BigDecimal?,
    val isConsignment: Boolean,
    val matchedOn: String,
)
