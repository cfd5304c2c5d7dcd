/*
 * Bundles a refund's receipt, till and cashier, each as both a UUID and a display string, with the
 * reason, a nullable refund method, the total amount and the lines.
 */
package com.garnevel.core.refundapproval

import java.math.BigDecimal
import java.util.UUID

data class RefundRequestDraft(
    val id: UUID,
    val receiptId: UUID,
    val receiptNo: String,
    val tillId: UUID,
    val tillNo: String,
    val cashierId: UUID,
    val cashier: String,
    val reason: String,
    val refundMethod: String?,
    val amount: BigDecimal,
    val lines: List<RefundRequestLine>,
)
