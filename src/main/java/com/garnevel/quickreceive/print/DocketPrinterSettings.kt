/*
 * Decides how QuickReceive kitchen dockets reach a printer: which paper sizes a docket may use,
 * which Thai text mode applies, and which printer target to print to. resolveDocketTarget takes
 * the saved selection plus facts about the device (Sunmi or not, bonded Bluetooth addresses,
 * Bluetooth permission). It returns either a Found target carrying the transport, an optional
 * address and the column count for the paper size, or a Missing with a reason. The two private
 * builders create the Found values.
 */
package com.garnevel.quickreceive.print

import com.garnevel.core.model.PaperSize
import com.garnevel.core.model.PrinterConnectionType
import com.garnevel.core.model.PrinterTargetRef
import com.garnevel.core.model.ThaiTextMode
import com.garnevel.feature.printing.EscPos

/**
 * Only these two sizes are allowed for dockets; the settings store falls back to Thermal57 when a
 * saved size is not in this list.
 */
val docketPaperSizes: List<PaperSize> = listOf(PaperSize.Thermal57, PaperSize.Thermal80)

/**
 * An explicit mode in the selection wins; otherwise a Sunmi device gets Picture unless Bluetooth
 * mode is chosen, e.g. Sunmi with Automatic gives Picture, Sunmi with Bluetooth gives DEFAULT.
 */
fun docketThaiTextMode(selection: DocketPrinterSelection, isSunmiDevice: Boolean): ThaiTextMode =
    selection.thaiTextMode ?: when {
        isSunmiDevice && selection.mode != DocketPrinterMode.Bluetooth -> ThaiTextMode.Picture
        else -> ThaiTextMode.DEFAULT
    }

/**
 * Kitchen-docket printer routing. Total, no-throw: every degraded condition
 * yields a typed [DocketTargetResolution.Missing] rather than an exception.
 */
fun resolveDocketTarget(
    selection: DocketPrinterSelection,
    isSunmiDevice: Boolean,
    bondedAddresses: Set<String>,
    hasBluetoothPermission: Boolean,
): DocketTargetResolution {
    val columns = EscPos.columnsFor(selection.paperSize)
    // Addresses are compared trimmed and upper-cased, so " aa:bb " and "AA:BB" count as the same
    // printer.
    val bonded = bondedAddresses.map { it.trim().uppercase() }.toSet()
    return when (selection.mode) {
        // On Sunmi, Automatic picks the built-in printer before checking Bluetooth permission or
        // pairings; elsewhere it uses the first bonded address.
        DocketPrinterMode.Automatic -> when {
            isSunmiDevice -> resolveBuiltIn(columns)
            !hasBluetoothPermission -> DocketTargetResolution.Missing(NoPrinterReason.Permission)
            bonded.isEmpty() -> DocketTargetResolution.Missing(NoPrinterReason.NonePaired)
            else -> resolveBluetooth(columns, bondedAddresses.first())
        }
        DocketPrinterMode.BuiltIn -> when {
            isSunmiDevice -> resolveBuiltIn(columns)
            else -> DocketTargetResolution.Missing(NoPrinterReason.NoBuiltIn)
        }
        DocketPrinterMode.Bluetooth -> when {
            !selection.hasBluetoothPrinter -> DocketTargetResolution.Missing(NoPrinterReason.NotChosen)
            !hasBluetoothPermission -> DocketTargetResolution.Missing(NoPrinterReason.Permission)
            selection.bluetoothAddress.trim().uppercase() !in bonded ->
                DocketTargetResolution.Missing(NoPrinterReason.NotPaired)
            else -> resolveBluetooth(columns, selection.bluetoothAddress)
        }
    }
}

private fun resolveBuiltIn(columns: Int) = DocketTargetResolution.Found(
    PrinterTargetRef(transport = PrinterConnectionType.BuiltIn, columns = columns),
)

private fun resolveBluetooth(columns: Int, address: String) = DocketTargetResolution.Found(
    PrinterTargetRef(
        transport = PrinterConnectionType.Bluetooth,
        address = address,
        columns = columns,
    ),
)
