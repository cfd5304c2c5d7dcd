package com.garnevel.core.designsystem.components

import androidx.compose.runtime.compositionLocalOf
import java.util.Locale

/**
 * Currency symbol made available to any descendant composable so money
 * formatting doesn't have to pass the symbol around explicitly at every
 * call site.
 *
 * Default is "RM".
 */
val LocalCurrencySymbol = compositionLocalOf { "RM" }

/**
 * Number of decimal places used when displaying money amounts.
 * Defaults to 2.
 */
val LocalMoneyDecimalPlaces = compositionLocalOf { 2 }

/**
 * Tax label ("SST" / "GST" / "VAT" / "CT" / "Tax") made available to
 * descendant composables so surfaces can show the label per jurisdiction.
 *
 * Default is "SST".
 */
val LocalTaxLabel = compositionLocalOf { "SST" }

/**
 * Maps an ISO-3166 alpha-2 country code to the ISO-4217 currency code that
 * country's shops display prices in. Falls back to MYR when the code is
 * unknown / blank, matching [currencySymbolForCountry]'s default.
 */
fun currencyCodeForCountry(country: String?): String =
    when (country?.trim()?.uppercase(Locale.ROOT)) {
        "MY" -> "MYR"
        "US" -> "USD"
        "GB" -> "GBP"
        "AU" -> "AUD"
        "SG" -> "SGD"
        "JP" -> "JPY"
        "KR" -> "KRW"
        "CN" -> "CNY"
        "IN" -> "INR"
        "TH" -> "THB"
        "ID" -> "IDR"
        "PH" -> "PHP"
        "VN" -> "VND"
        "MM" -> "MMK"
        "KH" -> "KHR"
        "LA" -> "LAK"
        "BN" -> "BND"
        "DE", "FR", "IT", "ES", "NL", "IE", "EU" -> "EUR"
        else -> "MYR"
    }

/**
 * Maps an ISO-3166 alpha-2 country code to the tax label that shop
 * jurisdiction uses. MY → SST, SG → GST, and so on. Unknown or blank
 * input falls back to SST.
 */
fun taxLabelForCountry(country: String?): String =
    when (country?.trim()?.uppercase(Locale.ROOT)) {
        "SG" -> "GST"
        "MM" -> "CT" // Myanmar Commercial Tax
        // VAT jurisdictions
        "ID", "TH", "VN", "PH", "KH", "LA" -> "VAT"
        "BN" -> "Tax"
        "MY" -> "SST"
        else -> "SST"
    }

/**
 * Maps an ISO-3166 alpha-2 country code to the short currency symbol commonly
 * used on receipts and menus in that country. Falls back to "RM" for unknown
 * or blank input.
 */
fun currencySymbolForCountry(country: String?): String =
    when (country?.trim()?.uppercase(Locale.ROOT)) {
        "MY" -> "RM"
        "US" -> "US$"
        "GB" -> "£"
        "AU" -> "A$"
        "SG" -> "S$"
        "JP", "CN" -> "¥"
        "KR" -> "₩"
        "IN" -> "₹"
        "TH" -> "฿"
        "ID" -> "Rp"
        "PH" -> "₱"
        "VN" -> "₫"
        "MM" -> "K"
        "KH" -> "៛"
        "LA" -> "₭"
        "BN" -> "B$"
        "DE", "FR", "IT", "ES", "NL", "IE", "EU" -> "€"
        else -> "RM"
    }
