/*
 * Record of one delivery line, tied to its parent through deliveryKey and identified by lineKey,
 * with quantity, price and dates held as strings.
 */
package com.garnevel.quickreceive.data

/**
 * Callers may omit suggestionsJson, which defaults to an empty JSON array.
 */
data class ConnectedDeliveryLineEntity(
    val lineKey: String,
    val deliveryKey: String,
    val accountNo: String,
    val connectionId: String,
    val deliveryId: String,
    val deliveryLineId: String,
    val vendorProductId: String,
    val vendorProductRevision: Long,
    val sku: String,
    val barcode: String?,
    val name: String,
    val unitName: String,
    val sellingPrice: String?,
    val declaredQuantity: String,
    val batchNo: String?,
    val expiryDate: String?,
    val suggestionsJson: String = "[]",
    val vendorBarcodeUnregistered: Boolean = false,
)
