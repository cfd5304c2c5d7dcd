package com.garnevel.core.model

import java.math.BigDecimal
import java.math.MathContext
import java.time.OffsetDateTime
import java.time.ZoneOffset

internal val EPOCH_TIME: OffsetDateTime = OffsetDateTime.of(1970, 1, 1, 0, 0, 0, 0, ZoneOffset.UTC)

/** Scales add-ons stored per one unit to a line quantity of [lineQuantity]. */
fun List<AddOnItem>.perUnitTimes(lineQuantity: BigDecimal): List<AddOnItem> =
    rescaled(BigDecimal.ONE, lineQuantity)

/**
 * Scales a list of [AddOnItem]s whose quantity, discount and tax are stored per [from] units so they
 * match a quantity of [to]. A no-op when the list is empty, [from] is not positive, or the two
 * quantities already agree.
 */
fun List<AddOnItem>.rescaled(from: BigDecimal, to: BigDecimal): List<AddOnItem> {
    // compareTo ignores scale, so 2 and 2.00 count as equal, and a non-positive from is returned
    // unchanged rather than divided.
    if (isEmpty() || from.signum() <= 0 || from.compareTo(to) == 0) return this
    // Example: a quantity of 0.5 stored per 1 unit, rescaled to 4, becomes 2.
    return map { item ->
        item.copy(
            quantity = item.quantity.scaledBy(to, from),
            discount = item.discount?.scaledBy(to, from),
            tax = item.tax?.scaledBy(to, from),
        )
    }
}

/**
 * Scales one value by `to/from`, stripping trailing zeros of the division. When stripping leaves a
 * negative scale (e.g. `20` becoming `2E+1`), the scale is reset to 0 to keep plain positional
 * notation.
 */
private fun BigDecimal.scaledBy(to: BigDecimal, from: BigDecimal): BigDecimal {
    // DECIMAL64 rounds to 16 significant digits, so ratios like 1/3 round instead of throwing.
    val scaled = (this * to).divide(from, MathContext.DECIMAL64).stripTrailingZeros()
    return if (scaled.scale() < 0) scaled.setScale(0) else scaled
}
