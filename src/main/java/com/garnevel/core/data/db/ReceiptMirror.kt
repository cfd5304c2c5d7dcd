/*
 * Holds a receipt id and raw JSON alongside four nullable text fields for number, status,
 * timestamp and vehicle.
 */
package com.garnevel.core.data.db

data class ReceiptMirror(
    val receiptId: String, val json: String,
    val no: String?, val status: String?, val timestamp: String?, val vehicleId: String?,
)
