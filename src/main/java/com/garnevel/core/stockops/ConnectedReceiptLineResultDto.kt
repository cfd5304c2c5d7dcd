package com.garnevel.core.stockops

import java.math.BigDecimal
import java.util.UUID

/**
 * The server's answer for one receipt line: the quantity it took, the product and mapping it
 * landed on and its stock movement. The mapped revision and the retailer product's code and name
 * come with a mapping the server made or changed for this line.
 */
data class ConnectedReceiptLineResultDto(
    val deliveryLineId: UUID,
    val acceptedQuantity: BigDecimal,
    val productId: UUID?,
    val productMappingId: UUID?,
    val stockMovementId: UUID?,
    val mappedVendorProductRevision: Long? = null,
    val retailerProductCode: String? = null,
    val retailerProductName: String? = null,
    val vendorUpdateAvailable: Boolean? = null,
)
