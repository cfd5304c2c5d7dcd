/*
 * Renders a device setup flow as one scrolling column under a top bar, and the stage field of
 * SetupUiState picks which of four panels is drawn: scan or enter a code, confirm a preview, a
 * setting-up spinner, or completion. The caller passes state separately from vm, so the screen
 * only reads state, and every button, text edit and QR decode is forwarded to a SetupCodeViewModel
 * method. Short error and status codes in the state are turned into localized text by two helper
 * functions at the end. Apart from scroll position, the screen keeps no state of its own.
 */
package com.garnevel.core.setupui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.garnevel.core.appupdate.ui.SetupUpdateBanner
import com.garnevel.core.designsystem.components.AppVersionBadge
import com.garnevel.core.designsystem.components.SetupCodeFormat

/**
 * The top bar always shows the version badge, but the settings button only appears when onSettings
 * is non-null; with the default null the actions slot holds just the badge.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SetupScreen(
    brand: String,
    state: SetupUiState,
    vm: SetupCodeViewModel,
    onSettings: (() -> Unit)? = null,
    languagePicker: @Composable () -> Unit,
) {
    // Keyed on the constant Unit, the effect runs onAppear once each time the screen enters
    // composition, not on every recomposition caused by a new state.
    LaunchedEffect(Unit) { vm.onAppear() }
    Column(Modifier.fillMaxSize()) {
        TopAppBar(
            title = { Text("Sample Register") },
            actions = {
                AppVersionBadge()
                if (onSettings != null) {
                    // The button is labelled with the setup_change_language string rather than an
                    // icon, and it gets an automation id so tests can find it.
                    IconButton(
                        onClick = onSettings,
                        modifier = Modifier.automationId("settingsLink"),
                    ) { Text(stringResource(R.string.setup_change_language)) }
                }
            },
        )
        // Scrolling and padding sit on this inner column only, so the top bar stays fixed while
        // long stages such as the tablet scan form scroll beneath it.
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // The update banner is drawn only in the Scan stage and sits above the stage content.
            if (state.stage == SetupStage.Scan) SetupUpdateBanner()
            when (state.stage) {
                SetupStage.Scan -> ScanStage(brand, state, vm, languagePicker)
                SetupStage.Preview -> PreviewStage(state, vm)
                SetupStage.SettingUp -> SettingUpStage(state)
                SetupStage.Complete -> CompleteStage(brand, state, vm)
            }
        }
    }
}

@Composable
private fun ScanStage(
    brand: String,
    state: SetupUiState,
    vm: SetupCodeViewModel,
    languagePicker: @Composable () -> Unit,
) {
    // Layout switches on screen width, not orientation; for example 800dp picks the side-by-side
    // row and 411dp picks the stacked column.
    val tablet = LocalConfiguration.current.screenWidthDp.dp >= 720.dp
    if (tablet) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(28.dp)) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                ScanHeader(brand)
                ScanForm(state, vm, languagePicker)
            }
            // Both layouts pass !state.busy as enabled, so the scanner follows the same busy gate
            // as the Connect button, and a decoded value goes to vm.onScanned.
            QrScannerPanel(
                onDecoded = vm::onScanned,
                modifier = Modifier.weight(1f),
                enabled = !state.busy,
            )
        }
    } else {
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            ScanHeader(brand)
            ScanForm(state, vm, languagePicker)
            // In the stacked layout the scanner comes after the form, so the typed-link field
            // stays near the top.
            QrScannerPanel(onDecoded = vm::onScanned, enabled = !state.busy)
        }
    }
}

@Composable
private fun ScanHeader(brand: String) {
    Text(
        brand,
        style = MaterialTheme.typography.headlineMedium,
        color = MaterialTheme.colorScheme.primary,
        fontWeight = FontWeight.Bold,
    )
    Text(
        stringResource(R.string.setup_device_setup),
        style = MaterialTheme.typography.titleMedium,
        fontWeight = FontWeight.Bold,
    )
    Text(
        stringResource(R.string.setup_scan_instructions),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

@Composable
private fun ScanForm(
    state: SetupUiState,
    vm: SetupCodeViewModel,
    languagePicker: @Composable () -> Unit,
) {
    languagePicker()
    // The error line is drawn above the input field and is omitted entirely when errorMessage
    // returns null.
    errorMessage(state)?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    // Only the text style depends on this check, while the same visual transformation is applied
    // to both links and codes.
    val urlShowsLink = SetupCodeFormat.looksLikeLink(state.provisionUrl)
    OutlinedTextField(
        value = state.provisionUrl,
        onValueChange = vm::onUrlChange,
        label = { Text(stringResource(R.string.setup_paste_link_or_code)) },
        placeholder = { Text(stringResource(R.string.setup_link_placeholder)) },
        // A pasted link keeps the normal body face; a manual code uses the
        // code face.
        textStyle = if (urlShowsLink) LocalTextStyle.current else SetupCodeFormat.codeTextStyle,
        visualTransformation = SetupCodeFormat.visualTransformation,
        keyboardOptions = KeyboardOptions(
            capitalization = KeyboardCapitalization.Characters,
            autoCorrectEnabled = false,
            keyboardType = KeyboardType.Ascii,
            // "Go" submits the pasted value straight to Connect.
            imeAction = ImeAction.Go,
        ),
        keyboardActions = KeyboardActions(onGo = { vm.connect() }),
        singleLine = true,
        modifier = Modifier.fillMaxWidth().automationId("provisionUrl"),
    )
    // The button is disabled while busy, and the spinner below it appears in the same condition,
    // so the two always toggle together.
    Button(
        onClick = vm::connect,
        enabled = !state.busy,
        modifier = Modifier.fillMaxWidth().height(52.dp).automationId("btnConnect"),
    ) { Text(stringResource(R.string.setup_connect)) }
    if (state.busy) CircularProgressIndicator()
    // The status line comes last in the form and is left out when statusMessage returns null.
    statusMessage(state)?.let {
        Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

@Composable
private fun PreviewStage(state: SetupUiState, vm: SetupCodeViewModel) {
    Text(
        stringResource(R.string.setup_confirm_device_setup),
        style = MaterialTheme.typography.headlineSmall,
        fontWeight = FontWeight.Bold,
    )
    // When preview is null, only the heading, the divider and the two buttons are drawn.
    state.preview?.let { p ->
        PreviewRow(stringResource(R.string.setup_organization), p.organizationName)
        PreviewRow(stringResource(R.string.setup_device), p.deviceName)
        // Store name and code are joined into one value; for example storeName "Main" and
        // storeCode "S01" show as "Main (S01)".
        PreviewRow(stringResource(R.string.setup_store), "${p.storeName} (${p.storeCode})")
        PreviewRow(stringResource(R.string.setup_mode), p.terminalMode)
        PreviewRow(stringResource(R.string.setup_language), p.language)
    }
    HorizontalDivider(Modifier.padding(vertical = 4.dp))
    // Back and Confirm share the row equally and are both disabled while busy.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        OutlinedButton(
            onClick = vm::back,
            enabled = !state.busy,
            modifier = Modifier.weight(1f).height(52.dp).automationId("btnProvisionBack"),
        ) { Text(stringResource(R.string.setup_back)) }
        Button(
            onClick = vm::confirm,
            enabled = !state.busy,
            modifier = Modifier.weight(1f).height(52.dp).automationId("btnConfirmProvision"),
        ) { Text(stringResource(R.string.setup_confirm_setup)) }
    }
}

@Composable
private fun SettingUpStage(state: SetupUiState) {
    Text(
        stringResource(R.string.setup_setting_up),
        style = MaterialTheme.typography.headlineSmall,
        fontWeight = FontWeight.Bold,
    )
    // The spinner is always shown in this stage, whatever the completion text holds.
    CircularProgressIndicator()
    // An empty completion string shows only the spinner, with no blank line below it.
    if (state.completion.isNotEmpty()) {
        Text(
            state.completion,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

@Composable
private fun CompleteStage(brand: String, state: SetupUiState, vm: SetupCodeViewModel) {
    Text(
        stringResource(R.string.setup_setup_complete),
        style = MaterialTheme.typography.headlineMedium,
        color = MaterialTheme.colorScheme.primary,
        fontWeight = FontWeight.Bold,
    )
    // Only the organization name from the preview is repeated here, and nothing is drawn for it
    // when preview is null.
    state.preview?.let {
        Text(it.organizationName, style = MaterialTheme.typography.titleMedium)
    }
    // Same rule as the setting-up stage: an empty completion string draws no text line.
    if (state.completion.isNotEmpty()) {
        Text(
            state.completion,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
    // The brand is passed as the format argument of the setup_start_using string, and this button,
    // unlike the others, has no busy gate.
    Button(
        onClick = vm::start,
        modifier = Modifier.fillMaxWidth().height(52.dp).automationId("btnStart"),
    ) { Text(stringResource(R.string.setup_start_using, brand)) }
}

/**
 * Labels take 40% and values 60% of the row width, so values in all preview rows line up in one
 * column.
 */
@Composable
private fun PreviewRow(label: String, value: String) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(
            label,
            modifier = Modifier.weight(0.4f),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Text(value, modifier = Modifier.weight(0.6f), fontWeight = FontWeight.Bold)
    }
}

/**
 * Setup error copy. Unknown codes fall back to the raw code.
 */
@Composable
private fun errorMessage(state: SetupUiState): String? = when {
    // Branches are tried in order, so exact codes win over the two SetupCodeErrors lookups and an
    // empty error yields null, which hides the error line.
    state.error.isEmpty() -> null
    // The wrong-mode text needs the pair in modeMismatch; when that is null the scan instructions are
    // shown instead.
    state.error == "wrong-mode" -> state.modeMismatch
        ?.let { stringResource(R.string.setup_wrong_mode, it.first, it.second) }
        ?: stringResource(R.string.setup_scan_instructions)
    state.error == "no-code" -> stringResource(R.string.setup_scan_instructions)
    state.error == "unreachable" -> stringResource(R.string.setup_unreachable)
    state.error == "save-failed" -> stringResource(R.string.setup_save_failed)
    // Any code for which retryAfterSec returns non-null gets the too-many-codes text, and this
    // check runs before the refusal lookup.
    SetupCodeErrors.retryAfterSec(state.error) != null -> tooManyCodesText(state.error)
    // "lite-device-link" is sent to the refusal text by name, so it gets that text even if
    // SetupCodeErrors.refusal returns null for it.
    state.error == "lite-device-link" -> provisionRefusalText(state.error)
    SetupCodeErrors.refusal(state.error) != null -> provisionRefusalText(state.error)
    else -> state.error
}

/**
 * Connecting-status copy. `checking` is translated; any other value reads
 * through directly.
 */
@Composable
private fun statusMessage(state: SetupUiState): String? = when {
    // An empty status yields null so that ScanForm draws no status line at all.
    state.status.isEmpty() -> null
    state.status == "checking" -> stringResource(R.string.setup_checking)
    else -> state.status
}
