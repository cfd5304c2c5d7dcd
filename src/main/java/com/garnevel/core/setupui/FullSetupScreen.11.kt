package com.garnevel.core.setupui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.garnevel.core.provisioning.ProvisionRefusalCode

/**
 * Default accent for the current counter in FullSetupPaired.
 */
private val FullTeal = Color(0xFF00977D)

// Title and body for a provisioning refusal, or null when the error is not one
// of the refusals this screen explains.
@Composable
private fun fullRefusal(error: String, mode: String?): Pair<String, String>? {
    // "lite-device-link" maps straight to LiteDeviceCode. Every other string goes through
    // SetupCodeErrors, and a null there makes the whole function return null.
    val code = when (error) {
        "lite-device-link" -> ProvisionRefusalCode.LiteDeviceCode
        else -> SetupCodeErrors.refusal(error)
    } ?: return null
    // Codes outside these four return null even when SetupCodeErrors recognised them.
    val titleRes = when (code) {
        ProvisionRefusalCode.LiteDeviceCode -> R.string.fullsetup_lite_title
        ProvisionRefusalCode.StockToolCode -> R.string.fullsetup_stock_title
        ProvisionRefusalCode.KdsCode -> R.string.fullsetup_kds_title
        ProvisionRefusalCode.NotAFullCounter -> R.string.fullsetup_other_title
        else -> return null
    }
    // Counter mode named alongside the refusal, if it is a known one.
    val modeRes = when (mode?.lowercase()) {
        "waiter" -> R.string.fullsetup_mode_waiter
        "stall" -> R.string.fullsetup_mode_stall
        "campurwaiter", "mixedricewaiter" -> R.string.fullsetup_mode_campur
        else -> null
    }
    // Only NotAFullCounter with a recognised mode gets mode-specific copy. Any other code, or an
    // unknown mode, keeps the title picked above.
    if (code == ProvisionRefusalCode.NotAFullCounter && modeRes != null) {
        val modeName = stringResource(modeRes)
        return stringResource(R.string.fullsetup_mode_title, modeName) to
            stringResource(R.string.fullsetup_mode_body, modeName)
    }
    // The body is looked up by the raw error string, not the mapped code, so "lite-device-link"
    // reaches provisionRefusalText as is. The generic body covers a miss.
    return stringResource(titleRes) to (provisionRefusalText(error)
        ?: stringResource(R.string.fullsetup_other_body))
}

// Operator-facing copy for a setup error code, with the generic error as the last fallback.
@Composable
fun fullSetupError(error: String): String = when (error) {
    "failed" -> stringResource(R.string.fullsetup_generic_error)
    "retry-pending" -> stringResource(R.string.fullsetup_still_body)
    "code-rejected" -> stringResource(R.string.fullsetup_code_error)
    "save-failed", "host-save-failed" -> stringResource(R.string.fullsetup_save_error)
    "preview-changed" -> stringResource(R.string.fullsetup_preview_changed)
    "host-unavailable" -> stringResource(R.string.fullsetup_counter_unavailable)
    "full-plan-required" -> stringResource(R.string.fullsetup_plan_error)
    "insecure" -> stringResource(R.string.launch_error_insecure)
    "unreachable" -> stringResource(R.string.setup_unreachable)
    "bad-link" -> stringResource(R.string.launch_error_bad_link)
    "no-code" -> stringResource(R.string.fullsetup_missing)
    "setup-in-progress" -> stringResource(R.string.fullsetup_in_progress)
    else -> provisionRefusalText(error)
        ?: tooManyCodesText(error)
        ?: stringResource(R.string.fullsetup_generic_error)
}

// Shown when this device is already paired to a counter: keep the current one or unpair it.
@Composable
fun FullSetupPaired(
    currentCounter: String,
    incomingCounter: String? = null,
    onKeep: () -> Unit,
    onUnpair: () -> Unit,
    currentAccent: Color = FullTeal,
    incomingAccent: Color? = null,
    guidance: String? = null,
    checking: Boolean = false,
) {
    // background comes before systemBarsPadding, so the fill still paints behind the system bars.
    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .background(Color(0xFFF5FAF7))
            .systemBarsPadding(),
    ) { fullSetupPairedLambda0(currentCounter, guidance, incomingCounter, checking, onKeep, onUnpair, currentAccent, incomingAccent, this) }
}
