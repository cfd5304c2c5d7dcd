/*
 * Represents one supplier's consignment settlement and its lines, and derives the total payable
 * from them instead of storing it.
 */
package com.garnevel.core.stockops

import java.math.BigDecimal
import java.util.UUID

data class ConsignmentOpenSettlement(
    val consignmentSettlementId: UUID,
    val no: String,
    val supplierId: UUID,
    val supplierName: String,
    val supplierCode: String?,
    val status: String,
    val vendorSharePercent: BigDecimal,
    val openedAt: String?,
    val lines: List<ConsignmentSettlementLineDto>,
) {
    /**
     * This value is recomputed on every access by adding each line's payableAmount to zero, so an
     * empty lines list gives 0. For example, lines of 10.50 and 4.25 give 14.75.
     */
    val payableAmount: BigDecimal
        get() = lines.fold(BigDecimal.ZERO) { acc, line -> acc.add(line.payableAmount) }
}
