/*
 * Holds one supplier settlement for a store over a date period: cost totals, commission, net
 * payable, payment details and a status that defaults to Draft.
 */
package com.garnevel.core.model

import java.math.BigDecimal
import java.time.LocalDate
import java.time.OffsetDateTime
import java.util.UUID

/**
 * Only the id and both period dates must be given; amounts default to zero, and collectedAt,
 * paymentReference and notes default to null.
 */
data class StallSupplierSettlement(
    val stallSupplierSettlementId : UUID,
    val storeId : UUID = EMPTY_UUID,
    val supplierId : UUID = EMPTY_UUID,
    val supplierName : String = "",
    val periodFrom : LocalDate,
    val periodTo : LocalDate,
    val collectedAt : OffsetDateTime? = null,
    val status : SettlementStatus = SettlementStatus.Draft,
    val totalSoldCost : BigDecimal = BigDecimal.ZERO,
    val totalReturnedCost : BigDecimal = BigDecimal.ZERO,
    val netPayable : BigDecimal = BigDecimal.ZERO,
    val commissionAmount : BigDecimal = BigDecimal.ZERO,
    val paymentMethod : SettlementPaymentMethod = SettlementPaymentMethod.Cash,
    val paymentReference : String? = null,
    val notes : String? = null
)
