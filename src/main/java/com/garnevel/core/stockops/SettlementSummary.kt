/*
 * Carries one supplier settlement's header and quantity and amount totals, and derives its payment
 * flags from the status string.
 */
package com.garnevel.core.stockops

import java.math.BigDecimal
import java.util.UUID

data class SettlementSummary(
    val consignmentSettlementId: UUID,
    val no: String,
    val supplierId: UUID,
    val supplierName: String,
    val status: String,
    val openedAt: String?,
    val closedAt: String?,
    val lineCount: Int,
    val totalDeliveredQuantity: BigDecimal,
    val totalPosSoldQuantity: BigDecimal,
    val totalPayableAmount: BigDecimal
) {
    /**
     * signum ignores scale, so a payable of 0.00 also blocks recording a payment, even when
     * Approved.
     */
    val canRecordPayment: Boolean
        get() = status == "Approved" && totalPayableAmount.signum() != 0

    val isPaymentInFlight: Boolean
        get() = status == "PaymentPending"
}
