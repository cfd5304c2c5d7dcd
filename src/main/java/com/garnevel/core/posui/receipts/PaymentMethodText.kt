package com.garnevel.core.posui.receipts

import android.content.Context
import android.content.res.Configuration
import androidx.annotation.StringRes
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.garnevel.core.posui.R
import java.util.Locale

/**
 * Resolve a tender to display text in the device's current language.
 *
 * A built-in [code] whose stored [name] is one of that code's known names maps to its string
 * resource, so it is shown in the current language. Anything else is shown as the raw [name],
 * or as the [code] when the name is blank.
 */
@Composable
fun paymentMethodText(code: String, name: String): String {
    val context = LocalContext.current
    // Keyed on all three inputs so a change to any of them re-resolves; the lookup may build up to
    // three configuration contexts.
    val resId = remember(context, code, name) { builtInPaymentName(context, code, name) }
    // The resource is read outside remember, so the label tracks the current language. With no
    // match, a blank name falls back to the code.
    return resId?.let { stringResource(it) } ?: name.ifBlank { code }
}

/**
 * The label resource for a built-in [code], or null when the code is not built-in or [name]
 * is neither one of its known names nor its label in English, Malay or Thai.
 */
@StringRes
fun builtInPaymentName(context: Context, code: String, name: String): Int? {
    // Trimmed and uppercased so " qr " and "Qr" take the same branch.
    val canonical = code.trim().uppercase()
    val candidate = name.trim()
    // A blank name never resolves, so the caller shows the code instead.
    if (candidate.isEmpty()) return null

    // The label resource for each built-in code, with the names it is known by.
    val (resId, names) = when (canonical) {
        "CASH" -> R.string.payment_channel_cash to setOf("cash")
        "CARD" -> R.string.payment_channel_card to setOf("card")
        "QR" ->
            R.string.payment_channel_qr to setOf("qr", "qr code")
        "E-WALLET", "EWALLET" ->
            R.string.payment_channel_ewallet to setOf("e-wallet", "ewallet")
        "BANK_TRANSFER", "TRANSFER" ->
            R.string.payment_method_transfer to setOf("transfer", "bank transfer")
        "CREDIT" -> R.string.payment_channel_credit to setOf("credit")
        else -> return null
    }
    // Compared ignoring case, so "QR Code" matches "qr code".
    if (names.any { it.equals(candidate, ignoreCase = true) }) return resId

    // Fall back to the label as it reads in each supported language, so a row renamed to
    // that language still resolves.
    for (tag in listOf("en", "ms", "th")) {
        // A copy of the current configuration, so only the locale differs and the context's own
        // configuration is left as it was.
        val configuration = Configuration(context.resources.configuration)
        configuration.setLocale(Locale.forLanguageTag(tag))
        val localised = context.createConfigurationContext(configuration).getString(resId)
        if (localised.equals(candidate, ignoreCase = true)) return resId
    }
    return null
}
