package com.garnevel.core.stockops

import java.math.BigDecimal
import java.util.UUID

/**
 * One delivered line on a connected delivery. [vendorProductId] and [vendorProductRevision] identify the
 * vendor product version the line refers to.
 */
data class ConnectedDeliveryLineDto(
  val deliveryLineId: UUID,
  val vendorProductId: UUID,
  val vendorProductRevision: Long,
  val sku: String,
  val barcode: String?,
  val name: String,
  val unitName: String,
  val sellingPrice: BigDecimal?,
  val declaredQuantity: BigDecimal,
  val batchNo: String?,
  val expiryDate: String?,
  val suggestions: List<ConnectedSuggestedProductDto> = emptyList(),
  val vendorBarcodeUnregistered: Boolean = false,
)
