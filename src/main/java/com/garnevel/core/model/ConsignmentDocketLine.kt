/*
 * Models one product line of a consignment docket, deriving value, physically sold quantity and
 * variance from its stored quantities.
 */
package com.garnevel.core.model

import java.math.BigDecimal

data class ConsignmentDocketLine(
    val productName: String = "",
    val deliveredQuantity: BigDecimal = BigDecimal.ZERO,
    val returnedQuantity: BigDecimal = BigDecimal.ZERO,
    val wasteQuantity: BigDecimal = BigDecimal.ZERO,
    val posNetSoldQuantity: BigDecimal = BigDecimal.ZERO,
    val unitPrice: BigDecimal = BigDecimal.ZERO,
    val payableAmount: BigDecimal = BigDecimal.ZERO,
    val closingCountQuantity: BigDecimal? = null,
    val collectedQuantity: BigDecimal? = null,
    val ownUseQuantity: BigDecimal = BigDecimal.ZERO,
) {
    val deliveredValue: BigDecimal get() = deliveredQuantity * unitPrice
    /**
     * Sales are inferred from stock that left: 20 delivered minus 3 returned, 5 counted at close,
     * 1 waste and 1 own use gives 10; a missing closing count subtracts nothing.
     */
    val physicalSoldQuantity: BigDecimal
        get() = deliveredQuantity - returnedQuantity - (closingCountQuantity ?: BigDecimal.ZERO) - wasteQuantity - ownUseQuantity
    val varianceQuantity: BigDecimal get() = physicalSoldQuantity - posNetSoldQuantity
}
