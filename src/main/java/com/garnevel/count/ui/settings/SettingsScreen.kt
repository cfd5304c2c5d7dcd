/*
 * Renders a scrollable settings page that covers language choice, server URL editing, device
 * information with a guarded registration reset, and an update/about section. Data flows one way:
 * the screen collects the view model's state and redraws from it, while every user action calls
 * back into the view model. The only local state is whether the reset confirmation dialog is open.
 * A finished device reset arrives as the state.deviceReset flag; the screen runs the onDeviceReset
 * callback and then acknowledges it through onDeviceResetHandled.
 */
package com.garnevel.count.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.garnevel.core.appupdate.ui.UpdateSettingsSection
import com.garnevel.core.designsystem.components.AlertDialog
import com.garnevel.core.i18n.LanguagePicker
import com.garnevel.count.ui.automationId

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
    vm: SettingsViewModel,
    onBack: () -> Unit,
    onDeviceReset: () -> Unit
) {
    // Collection follows the lifecycle, so state updates are not gathered while the screen is
    // below STARTED.
    val state by vm.state.collectAsStateWithLifecycle()
    // Plain remember, not rememberSaveable, so an open dialog is closed again after a
    // configuration change recreates the composition.
    var showResetDialog by remember { mutableStateOf(false) }

    // Keyed on Unit, this runs once each time the screen enters composition and never on
    // recomposition.
    LaunchedEffect(Unit) { vm.onAppear() }

    // The effect restarts only when the flag's value changes. While the flag stays true it does
    // not rerun, so onDeviceResetHandled is what lets a later reset trigger the callback again.
    // The false branch does nothing.
    LaunchedEffect(state.deviceReset) {
        if (state.deviceReset) {
            onDeviceReset()
            vm.onDeviceResetHandled()
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Settings") },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, contentDescription = "Back") } }
            )
        }
    ) { inner ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(inner)
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            Text("Language", fontWeight = FontWeight.Bold)
            // The picker works with a controller held by the view model, so the language choice is
            // kept outside this composable.
            LanguagePicker(controller = vm.languageController)

            HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))

            Text("Server URL", fontWeight = FontWeight.Bold)
            // A controlled field: typed text appears only after onServerUrlChange updates
            // state.serverUrl and the screen recomposes.
            OutlinedTextField(
                value = state.serverUrl,
                onValueChange = vm::onServerUrlChange,
                singleLine = true,
                modifier = Modifier.fillMaxWidth().automationId("settingsServerUrl")
            )
            Text(
                state.defaultHint,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.automationId("settingsDefaultHint")
            )
            // Save and Reset to default give no result here; any outcome is whatever the view
            // model writes to state.status, shown below.
            Button(
                onClick = vm::save,
                modifier = Modifier.fillMaxWidth().height(50.dp).automationId("settingsSave")
            ) { Text("Save") }
            TextButton(
                onClick = vm::resetToDefault,
                modifier = Modifier.automationId("settingsResetDefault")
            ) { Text("Reset to default") }
            Text(
                state.status,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.automationId("settingsStatus")
            )

            HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))

            Text("Device", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            // Shows state.deviceInfo as it is, with no formatting done in this screen.
            Text(
                state.deviceInfo,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.automationId("settingsDeviceInfo")
            )
            // This only opens the confirmation dialog. The reset itself starts when the dialog's
            // Reset button is pressed.
            OutlinedButton(
                onClick = { showResetDialog = true },
                modifier = Modifier.fillMaxWidth().height(48.dp).automationId("settingsResetDevice")
            ) { Text("Reset device registration") }

            HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))

            Text("About", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            // online is always passed as true.
            UpdateSettingsSection(
                controller = vm.updateController,
                installedVersion = state.version,
                online = true
            )
        }
    }

    // The dialog is drawn after the Scaffold, so it overlays the page. Confirm closes the dialog
    // and then calls resetDevice. Cancel and outside dismissal only close it.
    if (showResetDialog) {
        AlertDialog(
            onDismissRequest = { showResetDialog = false },
            title = { Text("Reset device registration?") },
            text = { Text("This device will be removed from the server.") },
            confirmButton = {
                TextButton(onClick = { showResetDialog = false; vm.resetDevice() }) { Text("Reset") }
            },
            dismissButton = { TextButton(onClick = { showResetDialog = false }) { Text("Cancel") } }
        )
    }
}
