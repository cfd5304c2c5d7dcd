package com.garnevel.core.liteonline.delivery

import java.math.BigDecimal

/** The merchant's weekend-delivery setup. */
data class WeekendChoice(
    val on: Boolean,
    val amount: BigDecimal,
    val days: List<String>,
)
