package com.garnevel.core.stockops

import java.math.BigDecimal
import java.util.UUID

/// <summary>Full detail of a single consignment settlement document, with its lines.</summary>
data class SettlementDetail(
    val consignmentSettlementId: UUID,
    val no: String,
    val supplierId: UUID,
    val supplierName: String,
    val supplierCode: String?,
    val status: String,
    val vendorSharePercent: BigDecimal,
    val openedAt: String?,
    val closedAt: String?,
    val approvedBy: String?,
    val approvedAt: String?,
    val varianceNote: String?,
    val totalPayableAmount: BigDecimal,
    val bankName: String? = null,
    val bankAccountNo: String? = null,
    val bankAccountName: String? = null,
    val lines: List<ConsignmentSettlementLineDto>
) {
    /// <summary>Whether payment can be recorded against this settlement. The
    /// settlement must be Approved AND have a non-zero amount due.</summary>
    val canRecordPayment: Boolean
        get() = status == SettlementStatus.APPROVED && totalPayableAmount.signum() != 0

    /// <summary>True while the settlement's payment is pending.</summary>
    val isPaymentInFlight: Boolean
        get() = status == SettlementStatus.PAYMENT_PENDING

    /// <summary>Whether the supplier has a bank account number set.</summary>
    val hasBankDetails: Boolean
        get() = !bankAccountNo.isNullOrBlank()
}
