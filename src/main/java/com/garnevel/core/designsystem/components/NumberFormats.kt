package com.garnevel.core.designsystem.components

import java.math.BigDecimal
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

/**
 * Locale-independent formatting for money, weights and quantities, so a value reads as its real
 * value instead of being silently rounded to whatever decimal places a default format shows.
 */
object NumberFormats {
    /**
     * US symbols fix "." as the decimal point and "," as the grouping mark on any device locale.
     */
    private fun grouped(decimals: Int): DecimalFormat =
        DecimalFormat(if (decimals == 0) "#,##0" else "#,##0." + "0".repeat(decimals), DecimalFormatSymbols(Locale.US))
            .apply { roundingMode = RoundingMode.HALF_UP }

    /** Money: shows the amount's own precision up to 2 decimals, but never fewer than
     *  [minimumDecimals] (clamped to 0..2), so a whole-number price can stay whole while amounts in
     *  the same column can still be forced to show their cents. */
    fun money(amount: BigDecimal, minimumDecimals: Int = 2): String {
        // Example: 12.50 strips to scale 1, and 1.005 rounds to 1.01 at scale 2. 100 strips to
        // 1E+2, whose scale of -2 is clamped up to 0.
        val naturalDecimals = amount.setScale(2, RoundingMode.HALF_UP)
            .stripTrailingZeros().scale().coerceIn(0, 2)
        val decimals = maxOf(minimumDecimals.coerceIn(0, 2), naturalDecimals)
        return grouped(decimals).format(amount)
    }

    /** Weight: always 3 fraction digits ("0.620", "0.002") — fine enough that two nearly-identical bad
     *  readings never display the same. */
    fun grams(value: BigDecimal): String = grouped(MAX_QUANTITY_DECIMALS).format(value)

    /** A countable quantity (item units, not grams): up to 3 fraction digits, trailing zeros stripped
     *  so "2" doesn't read as "2.000". */
    fun quantity(value: BigDecimal): String {
        // Example: 2.000 becomes 2 with no fraction digits. 1.2345 has scale 4, capped at 3, so it
        // prints as "1.235" with HALF_UP.
        val stripped = value.stripTrailingZeros()
        return grouped(stripped.scale().coerceIn(0, MAX_QUANTITY_DECIMALS)).format(stripped)
    }

    private const val MAX_QUANTITY_DECIMALS = 3
}
