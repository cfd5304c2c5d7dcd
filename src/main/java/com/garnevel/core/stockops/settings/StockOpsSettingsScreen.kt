/*
 * Draws a settings screen from a view model's state flow and sends every user action back to that
 * view model. Edits to the server URL, saving, restoring the default and resetting the device all
 * go through the view model; the screen only shows the state it gets back. Device reset happens in
 * order: the button opens a local confirmation dialog, confirming calls vm.resetDevice, and when
 * state.deviceReset turns true an effect calls onDeviceReset and then vm.onDeviceResetHandled. The
 * private UiText.resolve extension turns nullable state texts into strings while composing.
 */
package com.garnevel.core.stockops.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Button
import androidx.compose.material3.TextButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.garnevel.core.appupdate.UpdateController
import com.garnevel.core.appupdate.ui.UpdateSettingsSection
import com.garnevel.core.designsystem.components.AlertDialog
import com.garnevel.core.i18n.LanguageController
import com.garnevel.core.i18n.LanguagePicker
import com.garnevel.core.stockops.R
import com.garnevel.core.stockops.automationId

/**
 * Settings screen: language, server URL, device info, reset device, and the
 * About / update section. [onDeviceReset] is called once the view model
 * reports that the device has been reset.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StockOpsSettingsScreen(
    vm: StockOpsSettingsViewModel,
    updateController: UpdateController,
    installedVersion: String,
    languageController: LanguageController,
    onBack: () -> Unit,
    onDeviceReset: () -> Unit = {},
    extraSections: @Composable ColumnScope.() -> Unit = `ComposableSingletons$StockOpsSettingsScreenKt`.emptyExtraSections,
) {
    // Every new state value recomposes the screen, and collection pauses while the lifecycle is
    // below STARTED.
    val state by vm.state.collectAsStateWithLifecycle()
    // The dialog flag lives only in this composition: remember keeps it across recompositions but
    // not across configuration changes or process death, so the dialog closes in those cases.
    var showResetDialog by remember { mutableStateOf(false) }
    // With Unit as its key, this runs once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { vm.onAppear() }
    // Keying on deviceReset restarts the effect each time the flag changes, so the callback runs
    // on each false-to-true change and the if skips the true-to-false change.
    LaunchedEffect(state.deviceReset) {
        if (state.deviceReset) {
            onDeviceReset()
            // This runs only after onDeviceReset returns, so the view model learns the reset was
            // handled after the caller has reacted to it.
            vm.onDeviceResetHandled()
        }
    }
    Scaffold(
        topBar = {
            TopAppBar(
                title = `ComposableSingletons$StockOpsSettingsScreenKt`.settingsTitleText,
                navigationIcon = {
                    IconButton(
                        onClick = onBack,
                        modifier = Modifier.automationId("settingsBack"),
                        content = `ComposableSingletons$StockOpsSettingsScreenKt`.backIcon,
                    )
                },
            )
        },
    ) { inner ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(inner)
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text(stringResource(R.string.stockops_settings_language), fontWeight = FontWeight.Bold)
            LanguagePicker(languageController)
            HorizontalDivider(Modifier.padding(vertical = 8.dp))
            Text(stringResource(R.string.stockops_settings_server_url), fontWeight = FontWeight.Bold)
            // The field is controlled: it shows only state.serverUrl, so each keystroke appears
            // only after onServerUrlChange updates the state.
            OutlinedTextField(
                value = state.serverUrl,
                onValueChange = vm::onServerUrlChange,
                modifier = Modifier.fillMaxWidth().automationId("settingsServerUrl"),
                singleLine = true,
            )
            // A null hint resolves to an empty string, so the Text stays in the layout but shows
            // nothing.
            Text(
                text = state.defaultHint.resolve(),
                modifier = Modifier.automationId("settingsDefaultHint"),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            // Save and the reset-to-default below call the view model straight away, with no
            // confirmation step, unlike device reset.
            Button(
                onClick = vm::save,
                modifier = Modifier.fillMaxWidth().height(50.dp).automationId("settingsSave"),
                content = `ComposableSingletons$StockOpsSettingsScreenKt`.saveText,
            )
            TextButton(
                onClick = vm::resetToDefault,
                modifier = Modifier.automationId("settingsResetDefault"),
                content = `ComposableSingletons$StockOpsSettingsScreenKt`.resetDefaultText,
            )
            Text(
                text = state.status.resolve(),
                modifier = Modifier.automationId("settingsStatus"),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // Runs in this Column's scope, so any extra content sits between the status text and
            // the device section and gets the same 14.dp spacing; the default adds nothing.
            extraSections()
            HorizontalDivider(Modifier.padding(vertical = 8.dp))
            Text(
                stringResource(R.string.stockops_settings_device),
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium,
            )
            // Each device info entry becomes one line, so three entries give three lines and an
            // empty list gives an empty text.
            Text(
                text = state.deviceInfo.map { it.resolve() }.joinToString("\n"),
                modifier = Modifier.automationId("settingsDeviceInfo"),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            // This only opens the dialog; the reset itself waits for the confirm button.
            OutlinedButton(
                onClick = { showResetDialog = true },
                modifier = Modifier.fillMaxWidth().height(48.dp).automationId("settingsResetDevice"),
                content = `ComposableSingletons$StockOpsSettingsScreenKt`.resetDeviceText,
            )
            HorizontalDivider(Modifier.padding(vertical = 8.dp))
            Text(
                stringResource(R.string.stockops_settings_about),
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium,
            )
            UpdateSettingsSection(
                controller = updateController,
                installedVersion = installedVersion,
                online = true,
            )
        }
    }
    // The dialog is composed after the Scaffold, not inside the scrolling Column. Dismissing it in
    // any way clears the flag, and confirming clears the flag before calling vm.resetDevice.
    if (showResetDialog) {
        AlertDialog(
            onDismissRequest = { showResetDialog = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        showResetDialog = false
                        vm.resetDevice()
                    },
                    modifier = Modifier.automationId("settingsResetDeviceConfirm"),
                    content = `ComposableSingletons$StockOpsSettingsScreenKt`.resetConfirmText,
                )
            },
            dismissButton = {
                TextButton(onClick = { showResetDialog = false }, content = `ComposableSingletons$StockOpsSettingsScreenKt`.cancelText)
            },
            title = `ComposableSingletons$StockOpsSettingsScreenKt`.resetTitleText,
            text = `ComposableSingletons$StockOpsSettingsScreenKt`.resetMessageText,
        )
    }
}

/**
 * The suppression covers the cast that lets the format arguments be spread into stringResource's
 * vararg, so Res(id, listOf(3, "kg")) becomes stringResource(id, 3, "kg"), and an empty argument
 * list uses the overload without arguments.
 */
@Suppress("UNCHECKED_CAST")
@Composable
private fun UiText?.resolve(): String = when (this) {
    // A missing text becomes an empty string instead of a placeholder.
    null -> ""
    is UiText.Raw -> value
    is UiText.Res -> if (args.isEmpty()) stringResource(id) else stringResource(id, *(args.toTypedArray() as Array<out Any>))
}
