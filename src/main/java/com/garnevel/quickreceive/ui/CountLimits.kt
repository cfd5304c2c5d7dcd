package com.garnevel.quickreceive.ui

import java.math.BigDecimal

/**
 * Bounds for a count field: a floor [min] and an optional ceiling [max]; a null [max] means
 * there is no upper bound.
 */
data class CountLimits(
    val min: BigDecimal,
    val max: BigDecimal?,
) {
    /** In-range input passes through untouched; above the ceiling clamps to the ceiling; below
        the floor clamps to the floor. A null ceiling never clamps upward. */
    fun clamp(raw: BigDecimal): BigDecimal {
        // The ceiling is applied before the floor, so when min exceeds max the result is min.
        val capped = if (max != null && raw > max) max else raw
        return if (capped < min) min else capped
    }

    /** Which edge, if any, the value breaches. */
    fun breach(value: BigDecimal): CountLimitBreach? = when {
        // The ceiling is tested first, so a value above max reports AboveCeiling even if it is
        // also below min.
        max != null && value > max -> CountLimitBreach.AboveCeiling
        value < min -> CountLimitBreach.BelowFloor
        else -> null
    }
}
