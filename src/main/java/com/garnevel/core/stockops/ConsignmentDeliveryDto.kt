/*
 * Holds one consignment goods receipt as an immutable value: its header fields, stored totals and
 * its lines.
 */
package com.garnevel.core.stockops

import java.math.BigDecimal
import java.time.LocalDate
import java.util.UUID

/**
 * itemCount, totalUnits and totalValue are plain stored values and are not derived from lines
 * here.
 */
data class ConsignmentDeliveryDto(
    val goodsReceivingId: UUID,
    val no: String,
    val date: LocalDate,
    val recordedAt: String?,
    val supplierId: UUID?,
    val supplierName: String,
    val status: String,
    val receivedBy: String?,
    val consignmentSettlementId: UUID?,
    val itemCount: Int,
    val totalUnits: BigDecimal,
    val totalValue: BigDecimal,
    val lines: List<ConsignmentDeliveryLineDto>,
)
