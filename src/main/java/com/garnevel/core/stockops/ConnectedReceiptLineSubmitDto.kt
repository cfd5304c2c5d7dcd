package com.garnevel.core.stockops

import java.math.BigDecimal
import java.util.UUID

/**
 * One delivery line of a connected receipt. Either an existing mapping ([productMappingId]), an
 * existing product ([productId]) or a product to create ([createProduct]) names the local product;
 * a line accepted as zero may name none.
 */
data class ConnectedReceiptLineSubmitDto(
    val deliveryLineId: UUID,
    val vendorProductId: UUID,
    val productId: UUID?,
    val productMappingId: UUID?,
    val declaredQuantity: BigDecimal,
    val acceptedQuantity: BigDecimal,
    val note: String?,
    val createProduct: ConnectedProductDraftDto?,
    /** Whether the vendor's barcode is registered on the mapped product; default on. */
    val registerVendorBarcode: Boolean = true,
)
