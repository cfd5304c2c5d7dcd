/*
 * Holds a receipt draft's JSON payload with its account, connection, delivery and update time.
 */
package com.garnevel.quickreceive.data

data class ConnectedReceiptDraftEntity(
    val deliveryKey: String,
    val accountNo: String,
    val connectionId: String,
    val deliveryId: String,
    val payloadJson: String,
    val updatedAtMillis: Long,
)
