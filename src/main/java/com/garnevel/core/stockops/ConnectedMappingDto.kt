/*
 * Links a vendor product, at one revision, to a product with its code and name.
 */
package com.garnevel.core.stockops

import java.util.UUID

data class ConnectedMappingDto(
    val productMappingId: UUID,
    val vendorProductId: UUID,
    val vendorProductRevision: Long,
    val productId: UUID,
    val productCode: String,
    val productName: String,
)
