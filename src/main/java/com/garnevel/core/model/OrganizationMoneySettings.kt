/*
 * Holds an organization's cash rounding choice and turns it into the effective rounding increment,
 * tender scope and decimal places for a country. Both resolve and displayDecimalPlaces call
 * validate first, so an unknown mode, out-of-range places or a bad custom setting throws
 * IllegalArgumentException before any result is built.
 */
package com.garnevel.core.model

import java.math.BigDecimal
import java.math.RoundingMode

/**
 * Cash rounding configuration of an organization; [resolve] turns it into the effective settings for a country.
 */
data class OrganizationMoneySettings(
    val roundingMode: String = COUNTRY_DEFAULT,
    val increment: BigDecimal? = null,
    val tenderScope: String = CASH_ONLY,
    val decimalPlaces: Int? = null,
) {
    /**
     * Disabled and unmatched countries get a zero increment with CashOnly scope, and decimal
     * places default to 2 when unset.
     */
    fun resolve(country: String?): ResolvedMoneySettings {
        validate()
        val places = decimalPlaces ?: 2
        return when (roundingMode) {
            DISABLED -> ResolvedMoneySettings(BigDecimal.ZERO, CASH_ONLY, places)
            // requireNotNull cannot fail here, because validate already rejected a null Custom
            // increment.
            CUSTOM -> ResolvedMoneySettings(requireNotNull(increment), tenderScope, places)
            else -> {
                // Matching ignores case and surrounding spaces, so " my " becomes "MY" and gets
                // Malaysia's 0.05 all-payments rounding.
                val isoCountry = country?.trim()?.uppercase()
                if (isoCountry == "MY" || isoCountry == "MALAYSIA") {
                    ResolvedMoneySettings(BigDecimal("0.05"), ALL_COUNTER_PAYMENTS, places)
                } else if (isoCountry == "TH" || isoCountry == "THAILAND") {
                    ResolvedMoneySettings(BigDecimal("0.25"), CASH_ONLY, places)
                } else {
                    ResolvedMoneySettings(BigDecimal.ZERO, CASH_ONLY, places)
                }
            }
        }
    }

    fun validate() {
        if (roundingMode !in setOf(COUNTRY_DEFAULT, DISABLED, CUSTOM)) {
            throw IllegalArgumentException("Unknown money rounding mode.")
        }
        val places = decimalPlaces
        if (places != null && places !in 0..2) {
            throw IllegalArgumentException("Money decimal places must be between zero and two.")
        }
        if (roundingMode == CUSTOM) {
            val value = increment
            // The remainder check accepts 0.10 but rejects 0.125, which leaves 0.005.
            if (value == null || value.signum() <= 0 ||
                value.remainder(BigDecimal("0.01")).signum() != 0
            ) {
                throw IllegalArgumentException("Rounding increment must be a positive multiple of 0.01.")
            }
            // Scope is checked only for Custom, since the other modes ignore tenderScope in
            // resolve.
            if (tenderScope !in setOf(CASH_ONLY, ALL_COUNTER_PAYMENTS)) {
                throw IllegalArgumentException("Unknown money rounding payment scope.")
            }
        }
    }

    fun displayDecimalPlaces(amount: BigDecimal): Int {
        validate()
        // 12.5 becomes 12.50 and then 12.5 with scale 1, so decimalPlaces 0 still shows 1 place;
        // 100 strips to 1E+2, whose scale of -2 is raised to 0.
        val exact = amount.setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().scale()
        val storedExact = exact.coerceIn(0, 2)
        return maxOf(decimalPlaces ?: 2, storedExact)
    }

    companion object {
        const val COUNTRY_DEFAULT = "CountryDefault"
        const val DISABLED = "Disabled"
        const val CUSTOM = "Custom"
        const val CASH_ONLY = "CashOnly"
        const val ALL_COUNTER_PAYMENTS = "AllCounterPayments"
    }
}
