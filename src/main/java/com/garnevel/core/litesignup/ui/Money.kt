/*
 * Composable helpers that map currency and country codes to string resources, matched
 * case-insensitively. Any code other than THB or TH falls back to the MYR or MY resources, null
 * included. A saveable boolean holds hint visibility.
 */
package com.garnevel.core.litesignup.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.res.stringResource

import com.garnevel.core.litesignup.R
import com.garnevel.core.litesignup.SignUpRules

import java.math.BigDecimal

/**
 * 币种符号按币种取资源（THB 以外都按 MYR）。
 */
@Composable
fun currencySymbol(currency: String?): String =
    stringResource(
        if (currency.equals("THB", ignoreCase = true)) R.string.lsu_symbol_thb else R.string.lsu_symbol_myr,
    )

/**
 * 金额按币种资源模板格式化，数值经 [SignUpRules.formatPrice]。
 */
@Composable
fun money(currency: String?, amount: BigDecimal): String {
    // A null currency is unequal to "THB" under the nullable equals extension, so null picks the
    // MYR template.
    val resId = if (currency.equals("THB", ignoreCase = true)) R.string.lsu_money_thb else R.string.lsu_money_myr
    // The template gets formatPrice's output as its single format argument.
    return stringResource(resId, SignUpRules.formatPrice(amount))
}

/**
 * Maps a currency code to its display name, with the same THB-or-MYR fallback as currencySymbol.
 */
@Composable
fun currencyName(currency: String?): String =
    stringResource(
        if (currency.equals("THB", ignoreCase = true)) R.string.lsu_currency_thb else R.string.lsu_currency_myr,
    )

/** 国家代码取显示名（TH 以外都按 MY）。 */
@Composable
fun countryName(country: String?): String =
    stringResource(
        if (country.equals("TH", ignoreCase = true)) R.string.lsu_country_th else R.string.lsu_country_my,
    )

/** 提示可见性，跨重建保存。 */
@Composable
fun rememberHint(): MutableState<Boolean> = rememberSaveable { mutableStateOf(false) }
