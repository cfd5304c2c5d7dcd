/*
 * Records an extra barcode for a product, with its source (ConsignmentVendor by default) and
 * optional vendor, connection and registration details.
 */
package com.garnevel.core.model

import java.time.OffsetDateTime
import java.util.UUID

data class ProductAlternateBarcode(
    val productAlternateBarcodeId: UUID,
    val barcode: String,
    val source: String = "ConsignmentVendor",
    val retailerConnectionId: UUID? = null,
    val vendorProductId: UUID? = null,
    val vendorName: String? = null,
    val registeredAt: OffsetDateTime? = null,
)
