/*
 * Builds the kitchen-printer routing editor and the labels it draws. kitchenRoutingLabels collects
 * the strings, turning the two messages that carry numbers into formatting lambdas.
 * KitchenRoutingScreen keeps a KitchenRouting draft in state. Every chip, remove button and the
 * add-printer form replace the draft with a new copy, often through withDestination and
 * withoutPrinter. Changes leave the screen only through onTestPrint, onSave or onCancel.
 * CombineChoice edits a per-printer combine flag, and AddPrinterForm holds its own field state
 * until it hands back a complete KitchenPrinter.
 */
package com.garnevel.core.fnbui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garnevel.core.model.Kitchen
import com.garnevel.core.model.PrinterConnectionType
import java.util.UUID

/** The paper widths offered, in characters per line. */
private val PAPER_WIDTHS = listOf(32, 42, 48)

/** The kitchen-routing console's words, from this package's strings. */
@Composable
fun kitchenRoutingLabels(): KitchenRoutingLabels {
    // The two worded-with-numbers labels are read from the resources when they are drawn.
    val context = LocalContext.current
    // Most labels are resolved here, once per composition. sharedBy and paperWidthCustom capture
    // the context instead, so they can format their numbers when called, even outside composition
    // where stringResource cannot run. For example, paperWidthCustom(42) formats the custom-width
    // string with 42.
    return KitchenRoutingLabels(
        title = stringResource(R.string.kitchen_routing_title),
        intro = stringResource(R.string.kitchen_routing_intro),
        printersHeading = stringResource(R.string.kitchen_routing_printers),
        stationsHeading = stringResource(R.string.kitchen_routing_stations),
        printsOnHeading = stringResource(R.string.kitchen_routing_prints_on),
        receiptPrinter = stringResource(R.string.kitchen_routing_receipt_printer),
        receiptPrinterHint = stringResource(R.string.kitchen_routing_receipt_printer_hint),
        receiptPrinterUnavailable = stringResource(R.string.kitchen_routing_receipt_printer_unavailable),
        addPrinter = stringResource(R.string.kitchen_routing_add_printer),
        testPrint = stringResource(R.string.kitchen_routing_test_print),
        remove = stringResource(R.string.kitchen_routing_remove),
        dontPrint = stringResource(R.string.kitchen_routing_dont_print),
        save = stringResource(R.string.kitchen_routing_save),
        cancel = stringResource(R.string.kitchen_routing_cancel),
        sharedBy = { other, count -> context.getString(R.string.kitchen_routing_shared_by, other, count) },
        chitPerStation = stringResource(R.string.kitchen_routing_split),
        oneCombinedChit = stringResource(R.string.kitchen_routing_combined),
        untaggedHeading = stringResource(R.string.kitchen_routing_untagged),
        untaggedHint = stringResource(R.string.kitchen_routing_untagged_hint),
        noKitchens = stringResource(R.string.kitchen_routing_no_kitchens),
        printerName = stringResource(R.string.kitchen_routing_printer_name),
        networkAddress = stringResource(R.string.kitchen_routing_network),
        bluetoothPrinter = stringResource(R.string.kitchen_routing_bluetooth),
        builtInPrinter = stringResource(R.string.kitchen_routing_builtin),
        paperWidth = stringResource(R.string.kitchen_routing_paper_width),
        paperWidthCustom = { columns -> context.getString(R.string.kitchen_routing_paper_width_custom, columns) },
        done = stringResource(R.string.kitchen_routing_done),
        testPrintOk = stringResource(R.string.kitchen_test_print_ok),
        testPrintFailed = stringResource(R.string.kitchen_test_print_failed),
    )
}

/**
 * The kitchen printer console: the printers kitchen chits can go to, where each station's chits
 * print (the receipt printer, one of the printers, or nowhere), whether a printer shared by
 * several stations prints one combined chit, and which station takes lines with no kitchen.
 * Everything is a draft until [onSave]; [onTestPrint] prints a sample through a station's choice.
 */
@Composable
fun KitchenRoutingScreen(
    kitchens: List<Kitchen>,
    initial: KitchenRouting,
    hasReceiptPrinter: Boolean,
    onTestPrint: (KitchenRouting, KitchenDestination) -> Unit,
    onSave: (KitchenRouting) -> Unit,
    onCancel: () -> Unit,
    labels: KitchenRoutingLabels,
    testStatus: String? = null,
    bondedPrinters: List<BondedPrinterOption> = emptyList(),
    hasBuiltInPrinter: Boolean = false,
) {
    // Keyed on initial, so a new initial replaces the draft and throws away unsaved edits. Without
    // the key, a changed initial would be ignored.
    var draft by remember(initial) { mutableStateOf(initial) }
    // Not keyed, so an open add-printer form stays open when initial changes.
    var adding by remember { mutableStateOf(false) }
    Column(
        Modifier.verticalScroll(rememberScrollState()).padding(20.dp).fnbTestTag("kitchenRouting"),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(labels.title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        Text(labels.intro, style = MaterialTheme.typography.bodyMedium)

        Text(labels.printersHeading, fontWeight = FontWeight.Bold)
        // Each printer row falls back to its address when the label is blank. The same fallback is
        // used on the destination chips below.
        draft.printers.forEach { printer ->
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fnbTestTag("kitchenPrinter-${printer.id}")) {
                Column(Modifier.weight(1f)) {
                    Text(printer.label.ifBlank { printer.address }, fontWeight = FontWeight.Bold)
                    // paperWidthCustom is reused to show the printer's width in columns, such as
                    // the text for 42.
                    Text("${printer.transport.name} ${printer.address} · ${labels.paperWidthCustom(printer.columns)}", style = MaterialTheme.typography.bodySmall)
                }
                // withoutPrinter also sends every station that used this printer to None and drops
                // the printer's combine flag, so no station is left pointing at a printer that is
                // gone.
                TextButton(onClick = { draft = withoutPrinter(draft, printer.id) }) { Text(labels.remove) }
            }
            // A printer several stations share can print one chit for all of them.
            if (draft.stationsOn(printer.id).size > 1) CombineChoice(draft, printer.id, labels) { draft = it }
        }
        // A new printer is added only to the draft. It shows up at once as a destination chip for
        // each station, because those chips iterate draft.printers.
        if (adding) {
            AddPrinterForm(labels, bondedPrinters, hasBuiltInPrinter, onAdd = { printer ->
                draft = draft.copy(printers = draft.printers + printer)
                adding = false
            }, onCancel = { adding = false })
        } else {
            OutlinedButton(onClick = { adding = true }, modifier = Modifier.fnbTestTag("kitchenAddPrinter")) { Text(labels.addPrinter) }
        }
        HorizontalDivider()

        Text(labels.stationsHeading, fontWeight = FontWeight.Bold)
        if (kitchens.isEmpty()) Text(labels.noKitchens)
        kitchens.forEach { kitchen ->
            val dest = draft.destinationFor(kitchen.kitchenId)
            Column(Modifier.fnbTestTag("kitchenStation-${kitchen.kitchenId}"), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(kitchen.name.ifBlank { kitchen.kitchenType.orEmpty() }, fontWeight = FontWeight.Bold)
                Text(labels.printsOnHeading, style = MaterialTheme.typography.bodySmall)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The receipt chip is disabled without a receipt printer, but it still shows
                    // as selected when the draft already uses it. The warning below covers that
                    // case.
                    DestinationChip(labels.receiptPrinter, dest == KitchenDestination.ReceiptPrinter, hasReceiptPrinter, "kitchenDest-${kitchen.kitchenId}-receipt") {
                        draft = withDestination(draft, kitchen.kitchenId, KitchenDestination.ReceiptPrinter)
                    }
                    draft.printers.forEachIndexed { i, p ->
                        DestinationChip(p.label.ifBlank { p.address }, dest == KitchenDestination.Printer(p.id), true, "kitchenDest-${kitchen.kitchenId}-$i") {
                            draft = withDestination(draft, kitchen.kitchenId, KitchenDestination.Printer(p.id))
                        }
                    }
                    DestinationChip(labels.dontPrint, dest == KitchenDestination.None, true, "kitchenDest-${kitchen.kitchenId}-none") {
                        draft = withDestination(draft, kitchen.kitchenId, KitchenDestination.None)
                    }
                }
                // A routing can arrive set to a receipt printer this device lacks. The disabled
                // chip cannot fix that, so an error-coloured line points it out.
                if (!hasReceiptPrinter && dest == KitchenDestination.ReceiptPrinter) Text(labels.receiptPrinterUnavailable, color = MaterialTheme.colorScheme.error)
                // There is no test print for None. The test passes the current draft, so unsaved
                // printers and choices can be tried before saving.
                if (dest != KitchenDestination.None) {
                    TextButton(onClick = { onTestPrint(draft, dest) }, modifier = Modifier.fnbTestTag("kitchenTest-${kitchen.kitchenId}")) { Text(labels.testPrint) }
                }
            }
        }
        // The receipt printer's combine choice is shown once, after all stations, under
        // RECEIPT_KEY. It appears only when stationsOn reports more than one station on it.
        if (draft.stationsOn(KitchenRouting.RECEIPT_KEY).size > 1) CombineChoice(draft, KitchenRouting.RECEIPT_KEY, labels) { draft = it }

        // The untagged section is shown only when at least one kitchen exists to receive those
        // lines.
        if (kitchens.isNotEmpty()) {
            HorizontalDivider()
            Text(labels.untaggedHeading, fontWeight = FontWeight.Bold)
            Text(labels.untaggedHint, style = MaterialTheme.typography.bodySmall)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // A null untaggedKitchenId is the "don't print" choice. Picking a kitchen stores
                // its id, and tapping this chip clears it back to null.
                DestinationChip(labels.dontPrint, draft.untaggedKitchenId == null, true, "kitchenUntagged-none") {
                    draft = draft.copy(untaggedKitchenId = null)
                }
                kitchens.forEach { k ->
                    DestinationChip(k.name, draft.untaggedKitchenId == k.kitchenId, true, "kitchenUntagged-${k.kitchenId}") {
                        draft = draft.copy(untaggedKitchenId = k.kitchenId)
                    }
                }
            }
        }
        // A null or blank status draws nothing.
        testStatus?.takeIf { it.isNotBlank() }?.let { Text(it, modifier = Modifier.fnbTestTag("kitchenTestStatus")) }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), modifier = Modifier.fillMaxWidth()) {
            OutlinedButton(onClick = onCancel, modifier = Modifier.weight(1f).heightIn(min = 48.dp)) { Text(labels.cancel) }
            // Saving always sets isConfigured, so saving an unchanged draft still marks the
            // routing as configured.
            Button(
                onClick = { onSave(draft.copy(isConfigured = true)) },
                modifier = Modifier.weight(1f).heightIn(min = 48.dp).fnbTestTag("kitchenRoutingSave"),
            ) { Text(labels.save) }
        }
    }
}

/**
 * Selection and enablement are separate, so a disabled chip can still show as selected.
 */
@Composable
private fun DestinationChip(label: String, selected: Boolean, enabled: Boolean, tag: String, onClick: () -> Unit) {
    FilterChip(selected = selected, onClick = onClick, enabled = enabled, label = { Text(label) }, modifier = Modifier.fnbTestTag(tag))
}

/** One chit per station, or one combined chit, for the stations sharing [printerKey]. */
@Composable
private fun CombineChoice(draft: KitchenRouting, printerKey: String, labels: KitchenRoutingLabels, onChange: (KitchenRouting) -> Unit) {
    // A printer with no entry in the map counts as not combined, because only an explicit true
    // selects the combined chip.
    val combined = draft.combineByPrinter[printerKey] == true
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Choosing one chit per station stores an explicit false rather than removing the key.
        FilterChip(selected = !combined, onClick = { onChange(draft.copy(combineByPrinter = draft.combineByPrinter + (printerKey to false))) }, label = { Text(labels.chitPerStation) })
        FilterChip(
            selected = combined,
            onClick = { onChange(draft.copy(combineByPrinter = draft.combineByPrinter + (printerKey to true))) },
            label = { Text(labels.oneCombinedChit) },
            modifier = Modifier.fnbTestTag("kitchenCombine-$printerKey"),
        )
    }
}

/** A new printer: its name, how it is reached and its paper width. */
@Composable
private fun AddPrinterForm(
    labels: KitchenRoutingLabels,
    bonded: List<BondedPrinterOption>,
    hasBuiltIn: Boolean,
    onAdd: (KitchenPrinter) -> Unit,
    onCancel: () -> Unit,
) {
    var name by remember { mutableStateOf("") }
    // The form starts on Network. That choice is always offered, while Bluetooth and built-in
    // appear only when available.
    var transport by remember { mutableStateOf(PrinterConnectionType.Network) }
    var address by remember { mutableStateOf("") }
    // If DEFAULT_COLUMNS is not one of PAPER_WIDTHS, no width chip starts selected, though that
    // value is still used on add.
    var columns by remember { mutableStateOf(KitchenRoutingCodec.DEFAULT_COLUMNS) }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        OutlinedTextField(name, { name = it }, label = { Text(labels.printerName) }, singleLine = true, modifier = Modifier.fillMaxWidth().fnbTestTag("kitchenPrinterName"))
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each transport chip clears the address, so an address entered or picked for one
            // transport is not kept for another.
            FilterChip(selected = transport == PrinterConnectionType.Network, onClick = { transport = PrinterConnectionType.Network; address = "" }, label = { Text(labels.networkAddress) })
            if (bonded.isNotEmpty()) FilterChip(selected = transport == PrinterConnectionType.Bluetooth, onClick = { transport = PrinterConnectionType.Bluetooth; address = "" }, label = { Text(labels.bluetoothPrinter) })
            if (hasBuiltIn) FilterChip(selected = transport == PrinterConnectionType.BuiltIn, onClick = { transport = PrinterConnectionType.BuiltIn; address = "" }, label = { Text(labels.builtInPrinter) })
        }
        when (transport) {
            // The text is trimmed on every keystroke, so spaces cannot be typed anywhere in the
            // address, not just at its ends.
            PrinterConnectionType.Network -> OutlinedTextField(address, { address = it.trim() }, label = { Text(labels.networkAddress) }, singleLine = true, modifier = Modifier.fillMaxWidth().fnbTestTag("kitchenPrinterAddress"))
            PrinterConnectionType.Bluetooth -> FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Picking a paired printer sets its address and fills the name only if the user
                // left the name blank.
                bonded.forEach { b -> FilterChip(selected = address == b.address, onClick = { address = b.address; if (name.isBlank()) name = b.name }, label = { Text(b.name) }) }
            }
            else -> Unit
        }
        Text(labels.paperWidth, style = MaterialTheme.typography.bodySmall)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Only the three listed widths can be chosen; there is no free entry.
            PAPER_WIDTHS.forEach { w -> FilterChip(selected = columns == w, onClick = { columns = w }, label = { Text(labels.paperWidthCustom(w)) }) }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TextButton(onClick = onCancel) { Text(labels.cancel) }
            // Each new printer gets a random UUID as its id, so two printers with the same address
            // stay distinct. The name is trimmed. A built-in printer is stored with the empty
            // address its chip left behind.
            Button(
                // A built-in printer needs no address; the others do.
                enabled = transport == PrinterConnectionType.BuiltIn || address.isNotBlank(),
                onClick = { onAdd(KitchenPrinter(UUID.randomUUID().toString(), name.trim(), transport, address, columns)) },
                modifier = Modifier.fnbTestTag("kitchenPrinterAdd"),
            ) { Text(labels.done) }
        }
    }
}

/** The routing with [kitchenId] sent to [destination]. */
internal fun withDestination(routing: KitchenRouting, kitchenId: UUID, destination: KitchenDestination): KitchenRouting =
    routing.copy(byKitchenId = routing.byKitchenId + (kitchenId to destination))

/** The routing without printer [printerId]; the stations that printed on it print nowhere. */
internal fun withoutPrinter(routing: KitchenRouting, printerId: String): KitchenRouting =
    routing.copy(
        printers = routing.printers.filterNot { it.id == printerId },
        byKitchenId = routing.byKitchenId.mapValues { (_, d) -> if (d == KitchenDestination.Printer(printerId)) KitchenDestination.None else d },
        combineByPrinter = routing.combineByPrinter - printerId,
    )
