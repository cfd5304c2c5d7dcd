/*
 * Immutable pending-stock row holding the quantity as a string; productId and stockMovementId are
 * nullable.
 */
package com.garnevel.quickreceive.data

data class ConnectedPendingStockEntity(
    val causationKey: String,
    val accountNo: String,
    val operationId: String,
    val deliveryLineId: String,
    val productId: String?,
    val acceptedQuantity: String,
    val stockMovementId: String?,
    val state: String,
)
