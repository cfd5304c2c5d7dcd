package com.garnevel.core.setupui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import com.garnevel.core.designsystem.components.SetupCodeFormat
import com.garnevel.core.provisioning.ProvisionRefusalCode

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
