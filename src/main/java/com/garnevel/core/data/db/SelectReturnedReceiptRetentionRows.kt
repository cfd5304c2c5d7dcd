package com.garnevel.core.data.db

/**
 * ReceiptId and Timestamp may be null; only ReturnedReceiptId and Json are guaranteed.
 */
data class SelectReturnedReceiptRetentionRows(
    val ReturnedReceiptId: String,
    val ReceiptId: String?,
    val Timestamp: String?,
    val Json: String,
)
