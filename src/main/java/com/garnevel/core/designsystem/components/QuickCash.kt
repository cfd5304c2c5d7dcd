package com.garnevel.core.designsystem.components

import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Locale

/** Default number of quick-cash amounts offered. */
const val QUICK_CASH_MAX = 4

/**
 * Matching ignores case and surrounding spaces. A null or unlisted code falls back to the default
 * steps.
 */
fun cashRoundingForCountry(country: String?): CashRounding = when (country?.trim()?.uppercase(Locale.ROOT)) {
    "BN", "MY", "SG" -> CashRounding(CashRounding.steps("1", "5", "10", "50", "100"))
    "ID", "LA", "VN" -> CashRounding(CashRounding.steps("1000", "10000", "50000", "100000"))
    "IN" -> CashRounding(CashRounding.steps("10", "100", "500", "2000"))
    "JP", "KH", "KR", "MM" -> CashRounding(CashRounding.steps("100", "1000", "5000", "10000"))
    "PH", "TH" -> CashRounding(CashRounding.steps("10", "100", "500", "1000"))
    else -> CashRounding.default
}

/**
 * Suggested tendered amounts for a due balance: the due amount rounded up to each positive step of
 * [rounding], keeping only values above the due amount (no "exact" amount), deduped by value,
 * sorted ascending and limited to [max] entries.
 */
fun quickCashAmounts(
    due: BigDecimal,
    rounding: CashRounding = CashRounding.default,
    max: Int = QUICK_CASH_MAX,
): List<BigDecimal> {
    if (due.compareTo(BigDecimal.ZERO) <= 0) return emptyList()
    // Example with steps 1, 5, 10, 50 and 100 and a due amount of 37.20: ceilings give 38, 40, 40,
    // 50 and 100. The duplicate 40 is dropped, giving 38, 40, 50 and 100.
    return rounding.steps
        .asSequence()
        .filter { it.compareTo(BigDecimal.ZERO) > 0 }
        .map { step -> due.divide(step, 0, RoundingMode.CEILING).multiply(step) }
        .filter { it.compareTo(due) > 0 }
        .distinctBy { it.stripTrailingZeros().toPlainString() }
        .sorted()
        .take(max)
        .toList()
}
