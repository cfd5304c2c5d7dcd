/*
 * Renders the docket-printer settings inside a caller's column from a single view-model state
 * flow. Every user choice goes back to the view model as a call, and the screen changes only when
 * the view model publishes new state. The section shows the resolved print target and a mode
 * picker. In Bluetooth mode it also shows the paired-printer list, followed by paper and Thai-text
 * chips, a test-print button and a status line. The view model's onAppear runs on entry to
 * composition, and refresh runs after each Bluetooth permission request returns.
 */
package com.garnevel.quickreceive.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Print
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.garnevel.core.model.PaperSize
import com.garnevel.core.model.PrinterConnectionType
import com.garnevel.core.model.ThaiTextMode
import com.garnevel.core.stockops.automationId
import com.garnevel.quickreceive.R
import com.garnevel.quickreceive.print.DocketPrinterMode
import com.garnevel.quickreceive.print.DocketPrinterSettingsViewModel
import com.garnevel.quickreceive.print.messageId
import com.garnevel.quickreceive.print.docketPaperSizes
import com.garnevel.quickreceive.print.DocketTargetResolution

/**
 * The docket-printer picker, rendered as part of an enclosing column.
 */
@Composable
fun ColumnScope.PrinterSettingsSection(vm: DocketPrinterSettingsViewModel) {
    // Collection is tied to the lifecycle, so updates pause while the host is below its active
    // state and resume with the latest value.
    val state by vm.state.collectAsStateWithLifecycle()
    // Keyed on a constant, this runs once per entry into composition, not on every recomposition;
    // leaving and re-entering the section runs it again.
    LaunchedEffect(Unit) { vm.onAppear() }

    // The granted flag is ignored: refresh runs whether the user allowed or denied, so the view
    // model recomputes needsBluetoothPermission and bondedPrinters either way.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        vm.refresh()
    }

    HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))

    Text(
        stringResource(R.string.printer_section),
        style = MaterialTheme.typography.titleMedium,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.automationId("printerSection"),
    )

    // Resolved target
    run {
        val resolution = state.resolution
        // The when is used as a value, so it must cover every resolution case; a Missing target
        // shows its reason's message in place of a device.
        val label = when (resolution) {
            is DocketTargetResolution.Found ->
                if (resolution.target.transport == PrinterConnectionType.BuiltIn) {
                    stringResource(R.string.printer_target_builtin)
                } else {
                    // The label prefers the name stored in the selection and falls back to the
                    // resolved target's address when that name is empty or only spaces.
                    stringResource(
                        R.string.printer_target_bluetooth,
                        state.selection.bluetoothName.ifBlank { resolution.target.address },
                    )
                }
            is DocketTargetResolution.Missing ->
                stringResource(resolution.reason.messageId())
        }
        Text(
            stringResource(R.string.printer_prints_to, label),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.automationId("printerTarget"),
        )
    }

    // Mode picker
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        ModeChip(state.selection.mode, DocketPrinterMode.Automatic, R.string.printer_mode_automatic, "printerModeAutomatic", vm::setMode)
        // The built-in chip appears only when the state reports a Sunmi device; Automatic and
        // Bluetooth are always offered.
        if (state.isSunmiDevice) {
            ModeChip(state.selection.mode, DocketPrinterMode.BuiltIn, R.string.printer_mode_builtin, "printerModeBuiltIn", vm::setMode)
        }
        ModeChip(state.selection.mode, DocketPrinterMode.Bluetooth, R.string.printer_mode_bluetooth, "printerModeBluetooth", vm::setMode)
    }

    if (state.selection.mode == DocketPrinterMode.Bluetooth) {
        Text(stringResource(R.string.printer_paired_printers), fontWeight = FontWeight.Bold)
        // Branch order matters: the permission check comes first, so an empty list caused by
        // missing permission is not shown as "none paired".
        when {
            state.needsBluetoothPermission -> {
                // BLUETOOTH_CONNECT is the runtime permission needed to read paired devices on
                // newer Android versions; the result arrives in the launcher callback above.
                OutlinedButton(
                    onClick = {
                        launcher.launch(android.Manifest.permission.BLUETOOTH_CONNECT)
                    },
                    modifier = Modifier.fillMaxWidth().height(48.dp).automationId("printerAllowBluetooth"),
                ) { Text(stringResource(R.string.printer_allow_bluetooth)) }
            }
            state.bondedPrinters.isEmpty() -> {
                Text(
                    stringResource(R.string.printer_none_paired),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            else -> {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    state.bondedPrinters.forEach { printer ->
                        val chosen = printer.address.equals(state.selection.bluetoothAddress, ignoreCase = true)
                        // The chosen row gets the primary container colour; every row keeps the
                        // same outline, and tapping any row hands that printer to the view model.
                        Surface(
                            shape = RoundedCornerShape(12.dp),
                            color = if (chosen) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surface,
                            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { vm.choosePrinter(printer) }
                                .automationId("printer-${printer.address}"),
                        ) {
                            Row(
                                modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(10.dp),
                            ) {
                                Icon(Icons.Filled.Print, contentDescription = null, modifier = Modifier.size(20.dp))
                                // Weight 1 lets the name and address take the free width, pushing
                                // the check icon to the row's end.
                                Column(Modifier.weight(1f)) {
                                    Text(printer.name, fontWeight = FontWeight.Bold)
                                    Text(
                                        printer.address,
                                        style = MaterialTheme.typography.bodySmall,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    )
                                }
                                if (chosen) {
                                    Icon(Icons.Filled.CheckCircle, contentDescription = null, modifier = Modifier.size(22.dp), tint = MaterialTheme.colorScheme.primary)
                                }
                            }
                        }
                    }
                }
            }
        }
        // Refresh stays visible in every Bluetooth branch, including the permission and empty
        // cases, so the list can be re-read after pairing in system settings.
        TextButton(onClick = vm::refresh, modifier = Modifier.automationId("printerRefresh")) {
            Text(stringResource(R.string.printer_refresh))
        }
    }

    // Paper width
    Text(stringResource(R.string.printer_paper), fontWeight = FontWeight.Bold)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Chip order follows docketPaperSizes. Thermal80 gets the 80 mm label and every other size
        // gets the 57 mm label.
        docketPaperSizes.forEach { size ->
            FilterChip(
                selected = state.selection.paperSize == size,
                onClick = { vm.setPaperSize(size) },
                label = { Text(stringResource(if (size == PaperSize.Thermal80) R.string.printer_paper_80 else R.string.printer_paper_57)) },
                modifier = Modifier.automationId("printerPaper${size.name}"),
            )
        }
    }

    // Thai-text routing
    Text(stringResource(R.string.printer_thai), fontWeight = FontWeight.Bold)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Both Thai chips read thaiTextMode from the state's top level rather than from selection,
        // unlike mode and paper size.
        listOf(ThaiTextMode.Picture, ThaiTextMode.CodePage).forEach { tmode ->
            FilterChip(
                selected = state.thaiTextMode == tmode,
                onClick = { vm.setThaiTextMode(tmode) },
                label = { Text(stringResource(if (tmode == ThaiTextMode.Picture) R.string.printer_thai_picture else R.string.printer_thai_text)) },
                modifier = Modifier.automationId("printerThai${tmode.name}"),
            )
        }
    }
    // The hint is always shown under the Thai chips, whichever mode is selected.
    Text(
        stringResource(R.string.printer_thai_hint),
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )

    // Test print
    Button(
        onClick = vm::testPrint,
        enabled = !state.printing,
        modifier = Modifier.fillMaxWidth().height(50.dp).automationId("printerTestPrint"),
    ) {
        // While printing, the button is disabled and a spinner replaces the icon. The spacer and
        // label stay in place, so the button keeps its layout.
        if (state.printing) {
            CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
        } else {
            Icon(Icons.Filled.Print, contentDescription = null, modifier = Modifier.size(18.dp))
        }
        Spacer(Modifier.size(8.dp))
        Text(stringResource(R.string.printer_test_print))
    }

    // The status line appears only while statusId is set. A non-null statusArg fills the string's
    // single format slot, and statusIsError switches the text to the error colour.
    state.statusId?.let { sid ->
        val args = state.statusArg
        Text(
            text = if (args != null) stringResource(sid, args) else stringResource(sid),
            style = MaterialTheme.typography.bodySmall,
            color = if (state.statusIsError) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.automationId("printerStatus"),
        )
    }
}

/**
 * Draws one mode chip. It is selected when current equals its own mode, and a tap always reports
 * its own mode, even when it is already selected, leaving the view model to decide whether
 * anything changes.
 */
@Composable
private fun ModeChip(
    current: DocketPrinterMode,
    mode: DocketPrinterMode,
    labelId: Int,
    automation: String,
    onSelect: (DocketPrinterMode) -> Unit,
) {
    FilterChip(
        selected = current == mode,
        onClick = { onSelect(mode) },
        label = { Text(stringResource(labelId)) },
        modifier = Modifier.automationId(automation),
    )
}
