package com.garnevel.core.posui.printing

import com.garnevel.core.model.EMPTY_UUID
import com.garnevel.core.model.PaperSize
import com.garnevel.core.model.PrinterConnectionType
import com.garnevel.core.model.PrinterTargetRef
import com.garnevel.core.model.ReceiptDesign
import com.garnevel.core.model.Store
import com.garnevel.core.model.ThaiTextMode
import com.garnevel.core.model.isPageSize
import com.garnevel.core.provisioning.DeviceCredentials
import java.util.UUID

/** Default TCP port for a network (Ethernet/Wi-Fi) thermal printer. */
const val DEFAULT_NETWORK_PRINTER_PORT = 9100

/** Supported thermal receipt paper sizes. */
val supportedReceiptPaperSizes = listOf(
    PaperSize.Thermal57,
    PaperSize.Thermal80,
    PaperSize.Thermal76,
    PaperSize.Thermal40,
    PaperSize.Thermal30,
)

/** Page-print paper sizes. */
val pageReceiptPaperSizes = listOf(
    PaperSize.A4,
    PaperSize.A5,
)

/** Selectable receipt paper sizes: every supported thermal width, plus the page sizes when requested. */
fun receiptPaperSizes(includePageSizes: Boolean): List<PaperSize> =
    if (includePageSizes) supportedReceiptPaperSizes + pageReceiptPaperSizes else supportedReceiptPaperSizes

/** Sentinel design id meaning "use the Standard (built-in default) design" — the zero UUID. */
val STANDARD_RECEIPT_DESIGN_ID: UUID = EMPTY_UUID

/** Receipt paper size for handheld devices. */
val HANDHELD_RECEIPT_PAPER_SIZE: PaperSize = PaperSize.Thermal57

/**
 * Resolves the effective [PrinterTarget] for a [selection] on a device that [isSunmiDevice].
 * [PrinterMode.Automatic] routes to the built-in Sunmi printer, else to a configured network printer, else to none
 * (no Bluetooth auto-connect). The explicit modes route as chosen when that printer is available or configured.
 */
fun resolvePrinterTarget(selection: PrinterSelection, isSunmiDevice: Boolean): PrinterTarget = when (selection.mode) {
    // Automatic never picks Bluetooth, even when a Bluetooth printer is configured.
    PrinterMode.Automatic -> when {
        isSunmiDevice -> PrinterTarget.Sunmi
        selection.hasNetworkPrinter -> PrinterTarget.Network
        else -> PrinterTarget.None
    }
    // A built-in printer is only a target on the device that actually has one.
    PrinterMode.BuiltIn -> if (isSunmiDevice) PrinterTarget.Sunmi else PrinterTarget.None
    // Bluetooth / Network only resolve when a printer is configured.
    PrinterMode.Bluetooth -> if (selection.hasBluetoothPrinter) PrinterTarget.Bluetooth else PrinterTarget.None
    PrinterMode.Network -> if (selection.hasNetworkPrinter) PrinterTarget.Network else PrinterTarget.None
    // System print has no ESC/POS target; resolvePrintOutput handles it separately.
    PrinterMode.SystemPrint -> PrinterTarget.None
}

/**
 * The Thai text rendering to use for a Retail Lite print, given the saved [selection] and the target [isSunmiDevice].
 * A deliberately chosen mode ([PrinterSelection.thaiTextModeChosen]) is honoured as-is; otherwise a Sunmi print
 * defaults to Picture and anything else to [ThaiTextMode.DEFAULT].
 */
fun liteThaiTextMode(selection: PrinterSelection, isSunmiDevice: Boolean): ThaiTextMode {
    // A chosen mode is returned unchanged, even on a Sunmi target.
    if (selection.thaiTextModeChosen) return selection.thaiTextMode
    val target = resolvePrinterTarget(selection, isSunmiDevice)
    return if (target == PrinterTarget.Sunmi) ThaiTextMode.Picture else ThaiTextMode.DEFAULT
}

/**
 * The cash-drawer route key for a [selection] on a device that [isSunmiDevice] — the same target resolution the
 * receipt print uses, built from [PrinterTargetRef] keys. Empty when there is no ESC/POS route.
 */
fun drawerHardwareKey(selection: PrinterSelection, isSunmiDevice: Boolean): String =
    when (resolvePrinterTarget(selection, isSunmiDevice)) {
        PrinterTarget.Sunmi -> PrinterTargetRef(PrinterConnectionType.BuiltIn).key
        PrinterTarget.Bluetooth -> PrinterTargetRef(PrinterConnectionType.Bluetooth, selection.bluetoothAddress).key
        PrinterTarget.Network -> PrinterTargetRef(PrinterConnectionType.Network, selection.networkAddress).key
        // An empty key means no drawer route. Every other target yields a non-empty
        // PrinterTargetRef key.
        PrinterTarget.None -> ""
    }

/**
 * Builds a `host:port` network-printer address from the typed [host] and [port] fields. The host may carry a
 * `tcp://`/`http://`/`https://` scheme, a trailing `/` or a `:port`. A non-blank port field wins over a port in
 * the host; with neither, [DEFAULT_NETWORK_PRINTER_PORT] is used.
 * Returns `null` if the host is blank or contains whitespace, or the port is not a number in range.
 */
fun printerNetworkAddress(host: String, port: String): String? {
    val cleanHost = host.trim().removePrefix("tcp://").removePrefix("http://").removePrefix("https://").trimEnd('/')
    // The host is everything before the first colon. If it is blank or contains any whitespace,
    // the whole address is rejected rather than trimmed further.
    val hostName = cleanHost.substringBefore(':').takeIf { it.isNotBlank() && it.none { c -> c.isWhitespace() } } ?: return null
    val portFromHost = cleanHost.substringAfter(':', "").takeIf { it.isNotBlank() }
    val portText = port.trim().takeIf { it.isNotBlank() } ?: portFromHost ?: DEFAULT_NETWORK_PRINTER_PORT.toString()
    // A non-numeric or out-of-range port rejects the address instead of falling back to the
    // default. For example, "70000" or "abc" yields null.
    val portNumber = portText.toIntOrNull()?.takeIf { it in 1..65_535 } ?: return null
    return "$hostName:$portNumber"
}

/** The hostname/IP and port parsed out of a saved `host:port` [address] (port falls back to the ESC/POS default). */
fun networkHostOf(address: String): String = address.trim().substringBefore(':')
/**
 * Unlike printerNetworkAddress, a missing, non-numeric or out-of-range port here falls back to
 * 9100 instead of failing. For example, "printer.local" gives 9100.
 */
fun networkPortOf(address: String): Int =
    address.trim().substringAfter(':', "").toIntOrNull()?.takeIf { it in 1..65_535 } ?: DEFAULT_NETWORK_PRINTER_PORT

/**
 * Resolves the receipt design to print, honouring an explicit [PrinterSelection.receiptDesignId]: the
 * [STANDARD_RECEIPT_DESIGN_ID] sentinel selects the Standard design; a saved id selects that design (falling back
 * to Standard if it is no longer synced); and no explicit id takes the only synced design when exactly one exists,
 * else the Standard default. Discontinued designs are ignored.
 */
fun resolveReceiptDesign(
    selection: PrinterSelection,
    availableDesigns: List<ReceiptDesign>,
    isSunmiDevice: Boolean,
    // Fallback paper size for a handheld sale when the selection carries no paper size; a page-size design still
    // keeps its own size. Null = use the design's size, else the device default.
    handheldPaperSize: PaperSize? = null,
): ReceiptDesign {
    val synced = availableDesigns.filterNot { it.isDiscontinued }
    // The sentinel branch is checked before null, so an explicit Standard choice wins even when
    // exactly one synced design exists.
    val design = when (val id = selection.receiptDesignId) {
        STANDARD_RECEIPT_DESIGN_ID -> null
        // singleOrNull is null for zero or for two or more designs, and both cases fall to
        // Standard.
        null -> synced.singleOrNull()
        else -> synced.firstOrNull { it.receiptDesignId == id }
    }
    // An explicitly selected paper size wins; otherwise the handheld size (unless the design is page-sized), else
    // the design's own size, else the device default (57 mm on Sunmi, 80 mm elsewhere).
    val designSize = design?.size
    // With no saved paper size, a handheld size of Thermal57 turns an A4 design into A4 but a
    // Thermal80 design into Thermal57. Without a handheld size and with no design, a Sunmi device
    // gets Thermal57.
    val size = selection.paperSize ?: if (handheldPaperSize != null) {
        designSize?.takeIf { it.isPageSize } ?: handheldPaperSize
    } else {
        designSize ?: if (isSunmiDevice) PaperSize.Thermal57 else PaperSize.Thermal80
    }
    // The Standard fallback is built at the resolved size; a synced design keeps its layout with the resolved size.
    return (design ?: ReceiptDesign.standard(size)).copy(size = size)
}

/**
 * The store printed on a receipt: the [synced] store, else the [fallback]. A synced but blank name takes the
 * fallback's name.
 */
fun resolvePrintStore(synced: Store?, fallback: Store): Store = when {
    synced == null -> fallback
    // Only the name is replaced; every other field of the synced store is kept.
    synced.name.isBlank() -> synced.copy(name = fallback.name)
    else -> synced
}

/**
 * Overload that derives the fallback store from the activation [credentials]: the credentialed store's id plus
 * [DeviceCredentials.storeName]. [syncedStore] is the live lookup; a failing lookup counts as no synced store.
 * Without credentials the [fallbackStoreId] is used with a blank name.
 */
fun resolvePrintStore(
    credentials: DeviceCredentials?,
    syncedStore: (UUID) -> Store?,
    fallbackStoreId: UUID = EMPTY_UUID,
): Store {
    val id = credentials?.storeId ?: fallbackStoreId
    // Any exception from the lookup counts as no synced store. Without credentials, the fallback
    // has a blank name and fallbackStoreId.
    return resolvePrintStore(runCatching { syncedStore(id) }.getOrNull(), Store(id, credentials?.storeName.orEmpty()))
}

/**
 * Decides what a print lowers to, from the chosen [design] and saved [selection].
 *
 * A thermal design is a [PrintOutput.Escpos] over the resolved [resolvePrinterTarget] route, or a
 * [PrintOutput.Mismatch] in [PrinterMode.SystemPrint]. A page-size design goes to the system print dialog in
 * [PrinterMode.SystemPrint], to a network PDF destination for a network printer, and is otherwise a
 * [PrintOutput.Mismatch] (thermal printer, or no destination).
 */
fun resolvePrintOutput(design: ReceiptDesign, selection: PrinterSelection, isSunmiDevice: Boolean): PrintOutput {
    val systemPrint = selection.mode == PrinterMode.SystemPrint
    return when {
        // The thermal check comes before the system-print check, so a thermal design in
        // SystemPrint mode is reported as a mismatch rather than opening the dialog.
        !design.size.isPageSize -> {
            if (systemPrint) PrintOutput.Mismatch(PrintMismatch.ThermalDesignOnPagePrinter)
            else PrintOutput.Escpos(resolvePrinterTarget(selection, isSunmiDevice))
        }
        systemPrint -> PrintOutput.Page(PageDestination.SystemDialog)
        else -> when (val target = resolvePrinterTarget(selection, isSunmiDevice)) {
            // The PDF goes to the saved networkAddress, the same address the ESC/POS route would
            // use.
            PrinterTarget.Network -> PrintOutput.Page(PageDestination.NetworkPdf(selection.networkAddress))
            PrinterTarget.Sunmi, PrinterTarget.Bluetooth ->
                PrintOutput.Mismatch(PrintMismatch.PageDesignOnThermalPrinter)
            // This is reached in Automatic mode on a non-Sunmi device without a network printer,
            // or in an explicit mode whose printer is unavailable.
            PrinterTarget.None -> PrintOutput.Mismatch(PrintMismatch.NoPageDestination)
        }
    }
}
