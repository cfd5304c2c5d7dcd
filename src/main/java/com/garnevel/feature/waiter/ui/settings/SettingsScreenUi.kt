/*
 * Builds the waiter Settings screen in Compose from two sources of state: the view model's `state`
 * flow, and local remembered values for the sync, printer and kitchen-test status lines and for
 * dialog visibility. On first composition it calls `vm.onAppear()` and, in dispatch builds,
 * refreshes the kitchen list. Button taps go to view-model methods, either directly or through
 * coroutines on the screen's scope. The kitchen-routing dialog opens only after a Bluetooth
 * permission check on API 31+, and a device reset is confirmed in a dialog before the view model
 * is asked to perform it.
 */
package com.garnevel.feature.waiter.ui.settings

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Button
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.garnevel.core.appupdate.ui.UpdateSettingsSection
import com.garnevel.core.designsystem.components.AlertDialog
import com.garnevel.core.fnbui.KitchenRoutingScreen
import com.garnevel.core.fnbui.kitchenRoutingLabels
import com.garnevel.core.i18n.LanguagePicker
import com.garnevel.core.model.Kitchen
import com.garnevel.core.model.PaperSize
import com.garnevel.core.model.ThaiTextMode
import com.garnevel.feature.printing.EscPosReceiptRenderer
import com.garnevel.feature.waiter.R
import com.garnevel.feature.waiter.ui.automationId
import kotlinx.coroutines.launch

/**
 * Waiter settings: language, server URL override, sync, printer setup, device info / reset,
 * version footer.
 */
@Composable
fun SettingsScreen(vm: SettingsViewModel, onBack: () -> Unit, onDeviceReset: () -> Unit) {
    // Collected with the lifecycle, so emissions stop while the screen is below STARTED and every
    // new state recomposes the whole screen.
    val ui by vm.state.collectAsStateWithLifecycle()
    var showReset by remember { mutableStateOf(false) }

    // Waiter printing + one-tap sync actions live here (own state, parallel to vm.state).
    val ctx = LocalContext.current
    // The `MutableState` holder is kept as a value, not only a delegate, because `settingsSyncNow`
    // receives the holder itself and writes the sync message into it. The delegate on the next
    // line reads that same state.
    val syncState = remember { mutableStateOf("") }
    var syncStatus by syncState
    var printStatus by remember { mutableStateOf("") }
    // Kitchen printing: only dispatch builds expose the Settings section + the per-station dialog.
    var showKitchenDialog by remember { mutableStateOf(false) }
    // Bonded-devices APIs need BLUETOOTH_CONNECT on API 31+; request it on demand and
    // open the dialog whatever the answer.
    val btPermLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { showKitchenDialog = true }
    // Remembered with `ctx` and the launcher as keys, so the click handler is rebuilt only when
    // one of them changes. Either path ends with the dialog open.
    val openKitchenDialog: () -> Unit = remember(ctx, btPermLauncher) {
        {
            // Below API 31 (S) no runtime check is made. On 31 and above, only an ungranted
            // `BLUETOOTH_CONNECT` triggers the permission prompt.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                ctx.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                // The launcher callback ignores the result and sets `showKitchenDialog` to true,
                // so a denied permission still opens the dialog.
                btPermLauncher.launch(Manifest.permission.BLUETOOTH_CONNECT)
            } else {
                showKitchenDialog = true
            }
        }
    }
    // Held at screen level, outside the dialog block, so the last kitchen test-print message is
    // still shown when the dialog is reopened.
    var kitchenTestStatus by remember { mutableStateOf("") }
    // The kitchen section hides itself when no kitchens exist in cache.
    var kitchensForRouting: List<Kitchen> by remember {
        // Seeded synchronously from the cached kitchens, so the section can appear on the first
        // frame. Non-dispatch builds start with an empty list and never show it.
        mutableStateOf(if (vm.kitchenDispatch) vm.kitchensForRouting() else emptyList())
    }
    // Runs once when the screen enters composition and is not restarted by recomposition.
    LaunchedEffect(Unit) {
        if (!vm.kitchenDispatch) return@LaunchedEffect
        // Refresh once, then populate the section, which only renders once kitchens actually exist.
        val k = vm.refreshKitchens()
        // An empty refresh never replaces the seed. For example, if the cache gave two kitchens
        // and the refresh returns none, the two stay listed.
        if (k.isNotEmpty()) kitchensForRouting = k
    }
    // Coroutines launched from buttons below use this scope and are cancelled when the screen
    // leaves composition.
    val scope = rememberCoroutineScope()

    LaunchedEffect(Unit) { vm.onAppear() }
    // Restarts whenever `ui.deviceReset` changes. When it is true, the caller's `onDeviceReset`
    // runs first and then the view model is told the reset was handled.
    LaunchedEffect(ui.deviceReset) {
        if (ui.deviceReset) { onDeviceReset(); vm.onDeviceResetHandled() }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {},
                navigationIcon = {
                    IconButton(onClick = onBack) { Text("‹") } // ‹ Back
                },
            )
        },
    ) { inner ->
        Column(
            modifier = Modifier.fillMaxSize().padding(inner).verticalScroll(rememberScrollState()).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Pick the UI language here.
            Text(stringResource(R.string.setup_language), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            // The language choice is handled entirely by the view model's language controller.
            LanguagePicker(controller = vm.languageController)

            HorizontalDivider(Modifier.padding(vertical = 8.dp))
            Text(stringResource(R.string.setup_server_url), fontWeight = FontWeight.Bold)
            // The field's value always comes back from `ui.serverUrl`, so it shows only what the
            // view model stored from `onServerUrlChange`. Nothing is persisted until Save is
            // tapped.
            OutlinedTextField(
                value = ui.serverUrl,
                onValueChange = vm::onServerUrlChange,
                modifier = Modifier.fillMaxWidth().automationId("settingsServerUrl"),
                singleLine = true,
            )
            Text(ui.defaultHint, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.automationId("settingsDefaultHint"))
            // Save and reset-to-default are method references on the view model, and their outcome
            // is shown through `ui.status` just below.
            Button(onClick = vm::save, modifier = Modifier.fillMaxWidth().height(50.dp).automationId("settingsSave")) { Text(stringResource(R.string.settings_save)) }
            TextButton(onClick = vm::resetToDefault, modifier = Modifier.automationId("settingsResetDefault")) { Text(stringResource(R.string.waiter_reset_default_url)) }
            Text(ui.status, modifier = Modifier.automationId("settingsStatus"), color = MaterialTheme.colorScheme.onSurfaceVariant)

            HorizontalDivider(Modifier.padding(vertical = 8.dp))
            // One-tap sync.
            Button(
                onClick = { scope.launch { settingsSyncNow(vm, ctx, syncState) } },
                modifier = Modifier.fillMaxWidth().height(48.dp).automationId("settingsSyncNow"),
            ) { Text(stringResource(R.string.waiter_sync_now)) }
            // `syncStatus` starts empty, so this line stays hidden until the first sync writes a
            // message.
            if (syncStatus.isNotEmpty()) {
                Text(syncStatus, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.automationId("settingsSyncStatus"))
            }

            HorizontalDivider(Modifier.padding(vertical = 8.dp))
            // Receipt-printer setup.
            Text(stringResource(R.string.waiter_printer), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            Text(stringResource(R.string.waiter_paper_width), style = MaterialTheme.typography.bodyMedium)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // One chip per size offered by the view model. `Thermal80` gets the 80 mm label
                // and every other size gets the 57 mm label.
                vm.paperSizes.forEach { size ->
                    FilterChip(
                        selected = ui.paperSize == size,
                            onClick = { vm.setPaperSize(size) },
                        label = { Text(stringResource(if (size == PaperSize.Thermal80) R.string.waiter_paper_80 else R.string.waiter_paper_57)) },
                        modifier = Modifier.automationId("settingsPaper-${size.name}"),
                    )
                }
            }
            Text(stringResource(R.string.waiter_thai_printing), style = MaterialTheme.typography.bodyMedium)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The Thai rendering choice is limited to these two modes; `Picture` gets the
                // picture label and the other gets the text label.
                listOf(ThaiTextMode.Picture, ThaiTextMode.CodePage).forEach { mode ->
                    FilterChip(
                        selected = ui.thaiTextMode == mode,
                        onClick = { vm.setThaiTextMode(mode) },
                        label = {
                            Text(
                                stringResource(
                                    if (mode == ThaiTextMode.Picture) {
                                        R.string.waiter_thai_printing_picture
                                    } else {
                                        R.string.waiter_thai_printing_text
                                    },
                                ),
                            )
                        },
                        modifier = Modifier.automationId("settingsThaiTextMode-${mode.name}"),
                    )
                }
            }
            // This hint is shown under the Thai mode chips whichever mode is selected.
            Text(
                stringResource(R.string.waiter_thai_printing_hint),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // Resolved here in composition because `stringResource` cannot be called inside the
            // coroutine launched by the button.
            val testOk = stringResource(R.string.waiter_test_print_ok)
            val testFail = stringResource(R.string.waiter_test_print_failed)
            // The boolean from `vm.testPrint()` picks which of the two pre-resolved messages goes
            // into `printStatus`.
            OutlinedButton(
                onClick = { scope.launch { printStatus = if (vm.testPrint()) testOk else testFail } },
                modifier = Modifier.fillMaxWidth().height(48.dp).automationId("settingsTestPrint"),
            ) { Text(stringResource(R.string.waiter_test_print)) }
            // Hidden until the first test print, because `printStatus` starts empty.
            if (printStatus.isNotEmpty()) {
                Text(printStatus, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.automationId("settingsPrinterStatus"))
            }

            // Kitchen printing: the row + dialog mount only when dispatch is wired AND
            // kitchens are cached.
            if (vm.kitchenDispatch && kitchensForRouting.isNotEmpty()) {
                // Both the heading and the button use the shared routing labels' title.
                HorizontalDivider(Modifier.padding(vertical = 8.dp))
                Text(kitchenRoutingLabels().title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                // Goes through the permission-checking handler instead of setting
                // `showKitchenDialog` directly.
                OutlinedButton(
                    onClick = openKitchenDialog,
                    modifier = Modifier.fillMaxWidth().height(48.dp).automationId("settingsKitchenPrinting"),
                ) { Text(kitchenRoutingLabels().title) }
            }

            HorizontalDivider(Modifier.padding(vertical = 8.dp))
            Text(stringResource(R.string.setup_device), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            // Device info is display-only text taken from the view model state.
            Text(ui.deviceInfo, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.automationId("settingsDeviceInfo"))
            // Opens only the confirmation dialog further down; nothing is reset here.
            OutlinedButton(onClick = { showReset = true }, modifier = Modifier.fillMaxWidth().height(48.dp).automationId("settingsResetDevice")) { Text(stringResource(R.string.settings_reset_device)) }

            HorizontalDivider(Modifier.padding(vertical = 8.dp))
            Text(stringResource(R.string.setup_about), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            // `online` is fixed at true here, and the installed version comes from the view model
            // state.
            UpdateSettingsSection(
                controller = vm.updateController,
                installedVersion = ui.version,
                online = true,
                compact = true,
            )
        }
    }

    // Placed outside the `Scaffold` so the dialog is drawn over the whole screen, and it is
    // composed only while `showKitchenDialog` is true.
    if (showKitchenDialog) {
        // The `remember` lives inside the `if` block, so closing the dialog drops it. Each
        // reopening reads `vm.kitchenRouting()` again instead of reusing an unsaved draft.
        val routing = remember { vm.kitchenRouting() }
        val labels = kitchenRoutingLabels()
        // Sample receipt for the per-kitchen test print.
        val testReceipt = remember {
            // The kitchen test page is rendered once per dialog opening and reused for every
            // per-station test print.
            EscPosReceiptRenderer().renderKitchenTestPage()
        }
        // Tapping outside the dialog closes it without saving, like Cancel.
        Dialog(onDismissRequest = { showKitchenDialog = false }) {
            Surface(shape = MaterialTheme.shapes.large, tonalElevation = 6.dp) {
                // `onTestPrint` reports back through a callback that sets the shared status text.
                // `onSave` stores the draft before closing. Bonded printers and printer
                // availability are queried again on each recomposition of the dialog.
                KitchenRoutingScreen(
                    kitchens = kitchensForRouting,
                    initial = routing,
                    hasReceiptPrinter = vm.hasReceiptPrinter(),
                    onTestPrint = { draft, destination ->
                        vm.testKitchenPrint(draft, destination, testReceipt) { ok ->
                            kitchenTestStatus = if (ok) labels.testPrintOk else labels.testPrintFailed
                        }
                    },
                    onSave = { draft ->
                        vm.saveKitchenRouting(draft)
                        showKitchenDialog = false
                    },
                    onCancel = { showKitchenDialog = false },
                    labels = labels,
                    testStatus = kitchenTestStatus,
                    bondedPrinters = vm.bondedKitchenPrinters(),
                    hasBuiltInPrinter = vm.hasBuiltInPrinter(),
                )
            }
        }
    }

    // Confirming closes the dialog and calls `vm.resetDevice()`. Leaving the screen happens later,
    // through the `ui.deviceReset` effect above, not here.
    if (showReset) {
        AlertDialog(
            onDismissRequest = { showReset = false },
            confirmButton = { TextButton(onClick = { showReset = false; vm.resetDevice() }) { Text(stringResource(R.string.settings_confirm_unpair)) } },
            dismissButton = { TextButton(onClick = { showReset = false }) { Text(stringResource(R.string.settings_cancel)) } },
            title = { Text(stringResource(R.string.settings_reset_device)) },
            text = { Text(stringResource(R.string.settings_reset_device_message)) },
        )
    }
}
