package com.garnevel.shelf.net

import java.math.BigDecimal
import java.util.UUID

/** Resolution of a count line. */
data class CountOutcome(
    val countId: UUID?,
    val counted: BigDecimal,
    val expected: BigDecimal,
    val variance: BigDecimal,
    val status: String,
)
