package com.garnevel.core.setupui

import com.garnevel.core.provisioning.ProvisionRefusalCode
import com.garnevel.core.provisioning.SetupCodeTooManyAttempts
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import com.garnevel.core.designsystem.components.SetupCodeFormat

/**
 * Códigos de erro sentinela que a máquina de estado partilha para a UI traduzir.
 */
object SetupCodeErrors {
    const val REFUSED_PREFIX = "refused:"
    const val TOO_MANY_PREFIX = "too-many:"

    /** Codifica um erro Throwable num código sentinela ou null se não reconhecido. */
    fun of(e: Throwable): String? = when (e) {
        is SetupCodeTooManyAttempts -> tooMany(e.retryAfterSec)
        else -> null
    }

    /** Codifica uma recusa de provisionamento numa mensagem sentinela. */
    fun refused(code: ProvisionRefusalCode): String = "$REFUSED_PREFIX${code.wire}"

    /** Decodifica uma mensagem de erro sentinela para uma recusa conhecida. */
    fun refusal(error: String?): ProvisionRefusalCode? {
        if (error?.startsWith(REFUSED_PREFIX) != true) return null
        return ProvisionRefusalCode.fromWire(error.removePrefix(REFUSED_PREFIX))
    }

    /** Codifica um bloqueio de [retryAfterSec] segundos numa mensagem sentinela. */
    fun tooMany(retryAfterSec: Int): String = "$TOO_MANY_PREFIX$retryAfterSec"

    /** Extrai os segundos de bloqueio de uma mensagem sentinela ou null. */
    fun retryAfterSec(error: String?): Int? {
        if (error?.startsWith(TOO_MANY_PREFIX) != true) return null
        return error.removePrefix(TOO_MANY_PREFIX).toIntOrNull()
    }
}

/** Localized rendering of the [SetupCodeErrors] helpers. */
@Composable
fun tooManyCodesText(error: String?): String? =
    SetupCodeErrors.retryAfterSec(error)?.let {
        val minutes = SetupCodeFormat.retryMinutes(it)
        // The count is passed twice: once to pick the plural form and once as the number shown in
        // the text.
        pluralStringResource(R.plurals.setup_too_many_codes, minutes, minutes)
    }

/**
 * Render a setup error string as localized UI copy: the rate-limit message when the error
 * carries a retry delay, otherwise the raw string.
 */
@Composable
fun setupErrorText(error: String): String = tooManyCodesText(error) ?: error

/**
 * A refusal reason as a localized refusal string, or null when the reason is null or unknown.
 */
@Composable
fun provisionRefusalText(error: String?): String? = when (error) {
    "lite-device-link" -> stringResource(R.string.setup_error_lite_device_code)
    else -> when (SetupCodeErrors.refusal(error)) {
        // The raw "lite-device-link" reason is matched before parsing and gets the same copy as
        // this code.
        ProvisionRefusalCode.LiteDeviceCode -> stringResource(R.string.setup_error_lite_device_code)
        ProvisionRefusalCode.StockToolCode -> stringResource(R.string.setup_error_stock_tool_code)
        ProvisionRefusalCode.KdsCode -> stringResource(R.string.setup_error_kds_code)
        ProvisionRefusalCode.NotAFullCounter -> stringResource(R.string.setup_error_not_a_full_counter)
        ProvisionRefusalCode.FullDeviceCode -> stringResource(R.string.setup_error_full_device_code)
        // A null or unrecognised reason yields null, leaving any fallback copy to the caller.
        null -> null
    }
}
