/*
 * Models a consignment docket: supplier header fields plus product lines, with docket-wide totals
 * summed from the lines each time one is read.
 */
package com.garnevel.core.model

import java.math.BigDecimal
import java.time.OffsetDateTime

data class ConsignmentDocket(
    val no: String = "",
    val supplierName: String = "",
    val supplierCode: String? = null,
    val vendorSharePercent: BigDecimal = BigDecimal("100"),
    val timestamp: OffsetDateTime? = null,
    val handledBy: String? = null,
    val lines: List<ConsignmentDocketLine> = emptyList(),
) {
    /**
     * Each total folds from zero, so a docket with no lines reports zero everywhere.
     */
    val deliveredUnits: BigDecimal get() = lines.fold(BigDecimal.ZERO) { acc, line -> acc + line.deliveredQuantity }
    val deliveredValue: BigDecimal get() = lines.fold(BigDecimal.ZERO) { acc, line -> acc + line.deliveredValue }
    val physicalSoldUnits: BigDecimal get() = lines.fold(BigDecimal.ZERO) { acc, line -> acc + line.physicalSoldQuantity }
    val posNetSoldUnits: BigDecimal get() = lines.fold(BigDecimal.ZERO) { acc, line -> acc + line.posNetSoldQuantity }
    /**
     * Positive when counted sales exceed POS sales, e.g. 10 physical minus 8 POS gives 2 units.
     */
    val varianceUnits: BigDecimal get() = physicalSoldUnits - posNetSoldUnits
    val payableAmount: BigDecimal get() = lines.fold(BigDecimal.ZERO) { acc, line -> acc + line.payableAmount }
}
