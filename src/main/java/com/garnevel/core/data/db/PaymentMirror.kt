/*
 * Holds one stored row: payment id, JSON text, and optional ticket and receipt ids.
 */
package com.garnevel.core.data.db

data class PaymentMirror(
    val paymentId: String,
    val json: String,
    val ticketId: String?,
    val receiptId: String?,
)
