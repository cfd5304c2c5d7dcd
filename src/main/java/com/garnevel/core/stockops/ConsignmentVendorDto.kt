package com.garnevel.core.stockops

import java.math.BigDecimal
import java.time.LocalDate
import java.util.UUID

/** One linked consignment supplier. */
data class ConsignmentVendorDto(
    val supplierId: UUID,
    val name: String,
    val code: String,
    val telephone: String?,
    val imageStoreId: String? = null,
    val vendorSharePercent: BigDecimal,
    val settlementCadence: String?,
    val compliance: ConsignmentCompliance,
    val documentCount: Int,
    val expiringSoonCount: Int,
    val expiredCount: Int,
    val nextExpiry: LocalDate?,
    val complianceWarnings: List<ConsignmentComplianceWarning>,
    val openSettlement: ConsignmentSettlementSummary?,
    /** Number of pending deliveries. */
    val pendingDeliveryCount: Int = 0,
    /** Date of the latest delivery, if any. */
    val lastDeliveredAt: String? = null,
)
