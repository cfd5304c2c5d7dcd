/*
 * Holds one stored row: an id, its JSON text and an optional payment id.
 */
package com.garnevel.core.data.db

data class PaymentAuditLogMirror(
    val paymentAuditLogId: String,
    val json: String,
    val paymentId: String?,
)
