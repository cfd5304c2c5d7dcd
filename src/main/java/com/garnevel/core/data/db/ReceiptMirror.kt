package com.garnevel.core.data.db

/**
 * Only ReceiptId and Json are required; the other four may be null.
 */
data class ReceiptMirror(
    val ReceiptId: String, val Json: String,
    val No: String?, val Status: String?, val Timestamp: String?, val VehicleId: String?,
)
