/*
 * Holds a returned receipt's id, JSON, and an optional linked receipt id and timestamp.
 */
package com.garnevel.core.data.db

data class SelectReturnedReceiptRetentionRows(
    val returnedReceiptId: String,
    val receiptId: String?,
    val timestamp: String?,
    val json: String,
)
