/*
 * Plain record of one connected delivery, keyed by deliveryKey, holding its revision number and
 * id, status, display name and update time.
 */
package com.garnevel.quickreceive.data

data class ConnectedDeliveryEntity(
    val deliveryKey: String,
    val accountNo: String,
    val connectionId: String,
    val deliveryId: String,
    val deliveryRevision: Long,
    val deliveryRevisionId: String,
    val status: String,
    val displayName: String,
    val updatedAt: String,
)
