/*
 * A rate paired with its start date and an optional end date.
 */
package com.garnevel.core.model

import java.math.BigDecimal
import java.time.LocalDate

data class TaxRateHistory(
    val effectiveFrom: LocalDate,
    val effectiveTo: LocalDate? = null,
    val rate: BigDecimal = BigDecimal.ZERO,
)
