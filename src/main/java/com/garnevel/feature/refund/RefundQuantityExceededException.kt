package com.garnevel.feature.refund

import java.math.BigDecimal

/**
 * Thrown when a refund's quantity exceeds the returnable quantity for a parent line.
 */
class RefundQuantityExceededException(
    val requested: BigDecimal,
    val description: String,
    val maximum: BigDecimal,
) : IllegalStateException(
    "Cannot return ${requested.toPlainString()} of '$description'. " +
        "Maximum returnable quantity is ${maximum.toPlainString()}.",
)
