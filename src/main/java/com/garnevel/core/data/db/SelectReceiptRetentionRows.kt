/*
 * Carries a receipt id, an optional timestamp and the receipt's JSON text.
 */
package com.garnevel.core.data.db

data class SelectReceiptRetentionRows(
    val receiptId: String,
    val timestamp: String?,
    val json: String,
)
