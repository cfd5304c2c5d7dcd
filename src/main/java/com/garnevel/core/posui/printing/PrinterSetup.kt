/*
 * Builds the printer settings screen as a stateless Compose layout that reads every choice from
 * PrinterSetupUiState and forwards every tap to a callback, so nothing is saved here and the
 * screen changes only when the host passes in a new state. PrinterSetupScreen stacks the sections
 * from top to bottom. transportCards feeds TransportCard with the printing modes. BluetoothSection
 * and NetworkSection appear only for their own mode. DesignRow draws the single-choice rows used
 * for both receipt designs and paired Bluetooth printers. The resolved target in the state
 * controls the in-use badge, the automatic-mode note and the test button, and each clickable
 * element carries an automationId tag.
 */
package com.garnevel.core.posui.printing

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoMode
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material.icons.filled.Lan
import androidx.compose.material.icons.filled.Print
import androidx.compose.material.icons.filled.PointOfSale
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.garnevel.core.model.PaperSize
import com.garnevel.core.model.ThaiTextMode
import com.garnevel.core.posui.R
import com.garnevel.core.posui.automationId
import java.util.UUID

/** The singletons of this screen, under a shorter name. */
private val P = `ComposableSingletons$PrinterSetupScreenKt`

/**
 * Full printer setup from [state]: how to print (automatic, built-in, Bluetooth, network, system
 * print), the paired Bluetooth printers or the network address, the paper, receipt width and
 * design, Thai text, and the test prints. Every choice is reported through its callback; the host
 * saves it and hands back a new [state].
 */
@Composable
fun PrinterSetupScreen(
    state: PrinterSetupUiState,
    onBack: () -> Unit,
    onSelectMode: (PrinterMode) -> Unit,
    onSelectBluetoothPrinter: (String) -> Unit,
    onRequestBluetoothPermission: () -> Unit,
    onOpenBluetoothSettings: () -> Unit,
    onNetworkHostChange: (String) -> Unit,
    onNetworkPortChange: (String) -> Unit,
    onSelectPaperSize: (PaperSize) -> Unit,
    onSelectReceiptColumns: (Int?) -> Unit,
    onSelectReceiptDesign: (UUID) -> Unit,
    onSelectThaiTextMode: (ThaiTextMode) -> Unit,
    onTestPrinter: () -> Unit,
    onPrintThaiCodePageTest: () -> Unit,
) {
    // The resolved target, not the chosen mode, decides what can actually print. When it is
    // PrinterTarget.None, the test button is disabled and the not-configured warning appears near
    // the bottom.
    val target = state.effectiveTarget
    // The outer column fills the screen, and only the weighted inner column scrolls, so the header
    // row with the back button stays in place.
    Column(Modifier.fillMaxSize().automationId("printerSetup")) {
        Row(Modifier.fillMaxWidth().padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack, modifier = Modifier.automationId("btnPrinterBack"), content = P.backIcon)
            P.titleText()
        }
        // weight(1f) gives this column the height left under the header. Only that bounded height
        // lets verticalScroll work, and the scroll position is remembered only for as long as this
        // screen stays composed.
        Column(
            modifier = Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(stringResource(R.string.printer_section_how), fontWeight = FontWeight.Bold)
            Text(stringResource(R.string.printer_section_how_hint), color = MaterialTheme.colorScheme.onSurfaceVariant)
            // A card is selected when its mode equals state.printerMode. The in-use badge also
            // needs a real target, so a chosen mode that has no usable printer shows as selected
            // but not in use.
            transportCards(state).forEach { card ->
                TransportCard(card, selected = card.mode == state.printerMode, inUse = card.mode == state.printerMode && target != PrinterTarget.None) {
                    onSelectMode(card.mode)
                }
            }
            // In Automatic mode the cashier does not pick a printer. This line names the target
            // that was resolved, through targetName, or reports that nothing is configured.
            if (state.printerMode == PrinterMode.Automatic) {
                Text(
                    if (target == PrinterTarget.None) stringResource(R.string.printer_nothing_configured)
                    else stringResource(R.string.printer_automatic_using, targetName(target)),
                    modifier = Modifier.automationId("printerAutomaticTarget"),
                )
            }
            // Only Bluetooth and Network take extra input. Every other mode falls to Unit and adds
            // nothing here.
            when (state.printerMode) {
                PrinterMode.Bluetooth -> BluetoothSection(state, onSelectBluetoothPrinter, onRequestBluetoothPermission, onOpenBluetoothSettings)
                PrinterMode.Network -> NetworkSection(state, onNetworkHostChange, onNetworkPortChange)
                else -> Unit
            }

            Text(stringResource(R.string.printer_paper), fontWeight = FontWeight.Bold)
            Text(stringResource(R.string.printer_paper_hint), color = MaterialTheme.colorScheme.onSurfaceVariant)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The sizes offered come from receiptPaperSizes, which takes pageOutputSupported
                // as input. If state.paperSize is not in the returned list, no chip is shown as
                // selected.
                receiptPaperSizes(state.pageOutputSupported).forEach { size ->
                    FilterChip(
                        selected = size == state.paperSize,
                        onClick = { onSelectPaperSize(size) },
                        label = { Text(paperSizeLabel(size)) },
                        modifier = Modifier.automationId("printerPaper-${size.name}"),
                    )
                }
            }
            // The whole width section is left out when there are no column choices. A chip is
            // selected when its columns equal state.receiptColumns, and the callback accepts null
            // as a value.
            if (state.receiptColumnChoices.isNotEmpty()) {
                Text(stringResource(R.string.printer_width), fontWeight = FontWeight.Bold)
                Text(stringResource(R.string.printer_width_hint), color = MaterialTheme.colorScheme.onSurfaceVariant)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    state.receiptColumnChoices.forEach { choice ->
                        FilterChip(
                            selected = choice.columns == state.receiptColumns,
                            onClick = { onSelectReceiptColumns(choice.columns) },
                            label = { Text(choice.label) },
                            modifier = Modifier.automationId("printerColumns-${choice.columns}"),
                        )
                    }
                }
            }

            Text(stringResource(R.string.printer_design), fontWeight = FontWeight.Bold)
            Text(stringResource(R.string.printer_design_hint), color = MaterialTheme.colorScheme.onSurfaceVariant)
            // The standard row counts as selected both when no design is stored (null) and when
            // the stored id is STANDARD_RECEIPT_DESIGN_ID, so an unset setting still shows one row
            // selected. Tapping it always stores the explicit standard id, never null.
            DesignRow(
                stringResource(R.string.printer_design_standard),
                state.receiptDesignId == null || state.receiptDesignId == STANDARD_RECEIPT_DESIGN_ID,
                "printerDesign-standard",
            ) { onSelectReceiptDesign(STANDARD_RECEIPT_DESIGN_ID) }
            // Custom designs are matched by id. If the stored id matches none of them and is not
            // the standard id, no design row is selected.
            state.receiptDesigns.forEach { design ->
                DesignRow(design.name, design.receiptDesignId == state.receiptDesignId, "printerDesign-${design.receiptDesignId}") {
                    onSelectReceiptDesign(design.receiptDesignId)
                }
            }

            Text(stringResource(R.string.printer_thai_text_mode), fontWeight = FontWeight.Bold)
            Text(stringResource(R.string.printer_thai_text_mode_hint), color = MaterialTheme.colorScheme.onSurfaceVariant)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // One chip is shown per ThaiTextMode entry. Picture gets its own label, and every
                // other entry uses the code-page label.
                ThaiTextMode.entries.forEach { mode ->
                    FilterChip(
                        selected = mode == state.thaiTextMode,
                        onClick = { onSelectThaiTextMode(mode) },
                        label = {
                            Text(stringResource(if (mode == ThaiTextMode.Picture) R.string.printer_thai_text_mode_picture else R.string.printer_thai_text_mode_code_page))
                        },
                        modifier = Modifier.automationId("printerThai-${mode.name}"),
                    )
                }
            }
            // The code page number and its probe print appear only in CodePage mode. The probe
            // button is disabled while printerTestStatus is Testing, which is the same status the
            // main test button checks.
            if (state.thaiTextMode == ThaiTextMode.CodePage) {
                Text(stringResource(R.string.printer_thai_code_page) + " " + state.thaiCodePage)
                Text(stringResource(R.string.printer_thai_code_page_hint), color = MaterialTheme.colorScheme.onSurfaceVariant)
                OutlinedButton(
                    onClick = onPrintThaiCodePageTest,
                    enabled = state.printerTestStatus != PrinterTestStatus.Testing,
                    modifier = Modifier.automationId("btnPrinterThaiTest"),
                    content = P.thaiCodePageTestText,
                )
            }

            // Enabled only when no test is running and a target exists. While the status is
            // Testing, the label switches to the testing text.
            Button(
                onClick = onTestPrinter,
                enabled = state.printerTestStatus != PrinterTestStatus.Testing && target != PrinterTarget.None,
                modifier = Modifier.fillMaxWidth().height(52.dp).automationId("btnPrinterTest"),
            ) {
                Text(stringResource(if (state.printerTestStatus == PrinterTestStatus.Testing) R.string.printer_testing else R.string.printer_test))
            }
            if (target == PrinterTarget.None) Text(stringResource(R.string.printer_not_configured), color = MaterialTheme.colorScheme.error)
            // Only the three finished outcomes produce a message. Testing and any other status map
            // to null, so no result line appears.
            val result = when (state.printerTestStatus) {
                PrinterTestStatus.Success -> R.string.printer_test_success
                PrinterTestStatus.Unavailable -> R.string.printer_test_unavailable
                PrinterTestStatus.Failed -> R.string.printer_test_failed
                else -> null
            }
            if (result != null) {
                // printerTestDetail, when it is not null, is added after a single space, for
                // example "<failed text> timeout". Success uses the primary colour and the other
                // two outcomes use the error colour.
                Text(
                    stringResource(result) + state.printerTestDetail?.let { " $it" }.orEmpty(),
                    modifier = Modifier.automationId("printerTestResult"),
                    color = if (state.printerTestStatus == PrinterTestStatus.Success) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error,
                )
            }
        }
    }
}

/** One card per way of printing; built-in only where the device has a printer. */
@Composable
private fun transportCards(state: PrinterSetupUiState): List<TransportCardModel> = listOf(
    TransportCardModel(PrinterMode.Automatic, Icons.Filled.AutoMode, stringResource(R.string.printer_mode_automatic), stringResource(R.string.printer_mode_automatic_hint), "printerMode-Automatic"),
    TransportCardModel(
        PrinterMode.BuiltIn, Icons.Filled.PointOfSale, stringResource(R.string.printer_mode_builtin),
        stringResource(if (state.builtInPrinterAvailable) R.string.printer_mode_builtin_hint else R.string.printer_unavailable),
        "printerMode-BuiltIn", enabled = state.builtInPrinterAvailable,
    ),
    TransportCardModel(PrinterMode.Bluetooth, Icons.Filled.Bluetooth, stringResource(R.string.printer_mode_bluetooth), stringResource(R.string.printer_mode_bluetooth_hint), "printerMode-Bluetooth"),
    TransportCardModel(PrinterMode.Network, Icons.Filled.Lan, stringResource(R.string.printer_mode_network), stringResource(R.string.printer_mode_network_hint), "printerMode-Network"),
    TransportCardModel(
        PrinterMode.SystemPrint, Icons.Filled.Print, stringResource(R.string.printer_mode_system), stringResource(R.string.printer_mode_system_hint),
        "printerMode-SystemPrint", enabled = state.pageOutputSupported,
    ),
)

/**
 * The whole card is one clickable Surface. When card.enabled is false (built-in without a printer,
 * or system print without page output), taps do nothing. A 2 dp primary border marks the selected
 * card, and the badge appears only when inUse is true.
 */
@Composable
private fun TransportCard(card: TransportCardModel, selected: Boolean, inUse: Boolean, onClick: () -> Unit) {
    Surface(
        onClick = onClick,
        enabled = card.enabled,
        modifier = Modifier.fillMaxWidth().automationId(card.tag),
        shape = RoundedCornerShape(14.dp),
        border = BorderStroke(if (selected) 2.dp else 1.dp, if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant),
    ) {
        Row(Modifier.padding(14.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(card.icon, contentDescription = null, modifier = Modifier.size(26.dp), tint = MaterialTheme.colorScheme.primary)
            Column(Modifier.weight(1f)) {
                Text(card.title, fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium)
                Text(card.supporting, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
            if (inUse) {
                Surface(color = MaterialTheme.colorScheme.primary, shape = RoundedCornerShape(8.dp), content = P.inUseBadgeText)
            }
        }
    }
}

/**
 * Shows the selectable Bluetooth printers, or only the permission request while
 * state.bluetoothPermissionRequired is true.
 */
@Composable
private fun BluetoothSection(
    state: PrinterSetupUiState,
    onSelect: (String) -> Unit,
    onRequestPermission: () -> Unit,
    onOpenSettings: () -> Unit,
) {
    if (state.bluetoothPermissionRequired) {
        Text(stringResource(R.string.printer_bt_permission_needed), fontWeight = FontWeight.Bold)
        Text(stringResource(R.string.printer_bt_allow_hint), color = MaterialTheme.colorScheme.onSurfaceVariant)
        Button(onClick = onRequestPermission, modifier = Modifier.automationId("btnPrinterBtAllow"), content = P.bluetoothAllowText)
        // The early return keeps the printer list and the settings button hidden until the state
        // no longer requires permission.
        return
    }
    Text(stringResource(R.string.printer_bt_choose), fontWeight = FontWeight.Bold)
    if (state.bluetoothPrinters.isEmpty()) Text(stringResource(R.string.printer_bt_none), color = MaterialTheme.colorScheme.onSurfaceVariant)
    // Printers are matched by address rather than name, so two printers with the same name stay
    // separate. The address also makes each automation tag unique.
    state.bluetoothPrinters.forEach { printer ->
        DesignRow(printer.name, printer.address == state.bluetoothPrinterAddress, "printerBt-${printer.address}") {
            onSelect(printer.address)
        }
    }
    // The paired-devices hint and the settings button come after the list and are shown whether or
    // not the list is empty.
    Text(stringResource(R.string.printer_bt_paired), color = MaterialTheme.colorScheme.onSurfaceVariant)
    OutlinedButton(onClick = onOpenSettings, modifier = Modifier.automationId("btnPrinterBtSettings"), content = P.bluetoothOpenSettingsText)
}

/**
 * Host and port go up as raw text on every keystroke, and this section does no parsing of its own.
 * The Uri and Number keyboard types only shape the on-screen keyboard and do not filter what is
 * entered.
 */
@Composable
private fun NetworkSection(state: PrinterSetupUiState, onHost: (String) -> Unit, onPort: (String) -> Unit) {
    Text(stringResource(R.string.printer_net_hint), color = MaterialTheme.colorScheme.onSurfaceVariant)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(
            value = state.networkHost,
            onValueChange = onHost,
            label = P.hostLabel,
            placeholder = P.hostPlaceholder,
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
            modifier = Modifier.weight(2f).automationId("printerNetHost"),
        )
        OutlinedTextField(
            value = state.networkPort,
            onValueChange = onPort,
            label = P.portLabel,
            placeholder = P.portPlaceholder,
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            modifier = Modifier.weight(1f).automationId("printerNetPort"),
        )
    }
    // networkAddress comes from the state, and null means host and port do not form a valid
    // address. The line is shown only once a host has been typed, so an empty form shows no error.
    val address = state.networkAddress
    if (state.networkHost.isNotBlank()) {
        Text(
            if (address == null) stringResource(R.string.printer_net_invalid) else stringResource(R.string.printer_net_prints_to, address),
            color = if (address == null) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface,
            modifier = Modifier.automationId("printerNetAddress"),
        )
    }
}

/**
 * This row serves as the single-choice row for both receipt designs and Bluetooth printers.
 * Selection changes only the border and the font weight, and a click goes straight to onClick.
 */
@Composable
private fun DesignRow(title: String, selected: Boolean, tag: String, onClick: () -> Unit) {
    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().automationId(tag),
        shape = RoundedCornerShape(12.dp),
        border = BorderStroke(if (selected) 2.dp else 1.dp, if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant),
    ) {
        Text(title, modifier = Modifier.padding(14.dp), fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal)
    }
}

/**
 * Reuses the mode titles as target names, so the built-in target reads like the built-in mode and
 * None maps to the not-configured text. The when has no else branch, so any new PrinterTarget
 * needs a label here before this compiles.
 */
@Composable
private fun targetName(target: PrinterTarget): String = stringResource(
    when (target) {
        PrinterTarget.Sunmi -> R.string.printer_mode_builtin
        PrinterTarget.Bluetooth -> R.string.printer_mode_bluetooth
        PrinterTarget.Network -> R.string.printer_mode_network
        PrinterTarget.None -> R.string.printer_not_configured
    },
)
