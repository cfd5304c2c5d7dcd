package com.garnevel.core.data.db

/**
 * ReceiptId and Json are always present; Timestamp may be null.
 */
data class SelectReceiptRetentionRows(
    val ReceiptId: String,
    val Timestamp: String?,
    val Json: String,
)
