package com.garnevel.core.stockops

import java.math.BigDecimal
import java.util.UUID

/** Outcome of a quick-receive submit, including any consignment settlement split. */
data class QuickReceiveSubmitResult(
    val success: Boolean,
    val id: UUID?,
    val no: String?,
    val error: String?,
    val errorCode: String? = null,
    val isRetryable: Boolean? = null,
    val httpStatus: Int? = null,
    /** Consignment settlement created by the receipt, if any. */
    val consignmentSettlementId: UUID? = null,
    val consignmentSettlementNo: String? = null,
    val consignmentPayableAmount: BigDecimal? = null,
    val consignmentSettlementStatus: String? = null,
) {
    /** The typed failure disposition for this result. */
    val failureKind: SubmitFailureKind
        get() = QuickReceiveFailure.classify(httpStatus, errorCode, isRetryable)

    /** A split settlement exists and is not yet approved. */
    val isSettlementAwaitingBackOffice: Boolean
        get() = consignmentSettlementStatus != null && consignmentSettlementStatus != "Approved"
}
