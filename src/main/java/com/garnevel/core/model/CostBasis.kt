/*
 * Immutable cost figures for a line, with unit, grams and their source.
 */
package com.garnevel.core.model

import java.math.BigDecimal

data class CostBasis(
    val uom: String,
    val unitCost: BigDecimal,
    val grams: BigDecimal,
    val lineCost: BigDecimal,
    val source: String,
)
