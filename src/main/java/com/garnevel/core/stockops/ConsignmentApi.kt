/*
 * Extension functions that map one ConsignmentVendorProductDto onto each of two narrower product
 * records, copying each field by name.
 */
package com.garnevel.core.stockops

/**
 * Unlike toConnectedRetail, this keeps sku, unitCost and consignmentSupplierId, but not barcode,
 * categoryId or taxId.
 */
fun ConsignmentVendorProductDto.toReceivable(): ReceivableProductDto = ReceivableProductDto(
    productId = productId,
    code = code,
    sku = sku,
    name = name,
    category = category,
    unitCost = unitCost,
    sellingPrice = sellingPrice,
    isConsignment = isConsignment,
    consignmentSupplierId = consignmentSupplierId,
)

/**
 * Nulls in the source pass through unchanged.
 */
fun ConsignmentVendorProductDto.toConnectedRetail(): ConnectedRetailProductDto = ConnectedRetailProductDto(
    productId = productId,
    code = code,
    barcode = barcode,
    name = name,
    categoryId = categoryId,
    category = category,
    taxId = taxId,
    sellingPrice = sellingPrice,
    isConsignment = isConsignment,
)
