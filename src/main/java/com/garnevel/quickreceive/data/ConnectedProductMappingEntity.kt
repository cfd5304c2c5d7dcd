/*
 * Immutable mapping row tying a vendor product id and revision to a product id, code and name,
 * plus an active flag.
 */
package com.garnevel.quickreceive.data

data class ConnectedProductMappingEntity(
    val mappingKey: String,
    val accountNo: String,
    val connectionId: String,
    val vendorProductId: String,
    val vendorProductRevision: Long,
    val productMappingId: String,
    val productId: String,
    val productCode: String,
    val productName: String,
    val isActive: Boolean,
    val updatedAtMillis: Long,
)
