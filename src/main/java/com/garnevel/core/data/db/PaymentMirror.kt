package com.garnevel.core.data.db

/**
 * Both links are nullable, so a payment may reference neither a ticket nor a receipt.
 */
data class PaymentMirror(
    val PaymentId: String,
    val Json: String,
    val TicketId: String?,
    val ReceiptId: String?,
)
