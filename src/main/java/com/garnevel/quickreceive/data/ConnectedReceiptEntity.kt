/*
 * Holds one confirmed receipt: its JSON payload and hash, a state string, and any result ids or
 * error.
 */
package com.garnevel.quickreceive.data

data class ConnectedReceiptEntity(
    val operationId: String,
    val accountNo: String,
    val connectionId: String,
    val deliveryId: String,
    val payloadHash: String,
    val payloadJson: String,
    val state: String,
    val receiptId: String?,
    val goodsReceivingId: String?,
    val goodsReceivingNo: String?,
    val error: String?,
    val confirmedAtMillis: Long,
    val syncedAtMillis: Long?,
    val errorCode: String? = null,
    val collisionBarcode: String? = null,
)
