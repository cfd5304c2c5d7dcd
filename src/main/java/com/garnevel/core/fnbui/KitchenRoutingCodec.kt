package com.garnevel.core.fnbui

import com.garnevel.core.model.PrinterConnectionType
import java.util.UUID

/**
 * Flat string-keyed (label, value) codec used to persist a [KitchenRouting] as a map of plain
 * strings.
 *
 * Keys (all namespaced so they never collide with other settings):
 *   - "configured"                    -> "true"/"false"
 *   - "untagged"                      -> kitchenId UUID string | absent
 *   - "printers"                      -> comma-separated printer ids
 *   - "printer.<id>.label|transport|address|columns" per printer
 *   - "station.<kitchenId>"           -> printerId | "receipt" | "none"
 *   - "combine.<printerId>"           -> "true"/"false"
 */
object KitchenRoutingCodec {

    // Characters per line used when a printer has no stored column count.
    const val DEFAULT_COLUMNS = 42

    /**
     * Ids are joined with this character, so an id containing it could not be split back; encode
     * drops such printers.
     */
    private const val SEPARATOR = ","
    private const val CONFIGURED = "configured"
    private const val UNTAGGED = "untagged"
    private const val PRINTERS = "printers"
    private const val STATION = "station"
    private const val COMBINE = "combine"
    private const val NONE = "none"
    private const val PRINTER = "printer"

    /** Encode [routing] into flat string (label,value) pairs for persistence. */
    fun encode(routing: KitchenRouting): Map<String, String> {
        val out = mutableMapOf<String, String>()
        out[CONFIGURED] = routing.isConfigured.toString()
        // A null pin writes no key, and decode reads a missing key as null.
        routing.untaggedKitchenId?.let { out[UNTAGGED] = it.toString() }
        // Ids are comma-joined into one value, so a blank id or a comma inside an id would corrupt
        // the round-trip; such printers are dropped rather than written.
        val safePrinters = routing.printers.filter { it.id.isNotBlank() && ',' !in it.id }
        out[PRINTERS] = safePrinters.joinToString(SEPARATOR) { it.id }
        for (p in safePrinters) {
            out["$PRINTER.${p.id}.label"] = p.label
            out["$PRINTER.${p.id}.transport"] = p.transport.name
            out["$PRINTER.${p.id}.address"] = p.address
            out["$PRINTER.${p.id}.columns"] = p.columns.toString()
        }
        for ((kitchenId, dest) in routing.byKitchenId) {
            val value = when (dest) {
                KitchenDestination.None -> NONE
                KitchenDestination.ReceiptPrinter -> "receipt"
                is KitchenDestination.Printer -> dest.printerId
            }
            // The kitchen UUID is written in its string form, which decode parses back with
            // UUID.fromString.
            out["$STATION.$kitchenId"] = value
        }
        for ((printerId, combine) in routing.combineByPrinter) {
            out["$COMBINE.$printerId"] = combine.toString()
        }
        return out
    }

    /**
     * Decode the flat map back into a [KitchenRouting]. An empty input yields a default routing;
     * otherwise the "configured" flag is read from the map. Station entries whose key is not a valid
     * UUID are skipped rather than throwing, and unknown printer ids map to None.
     */
    fun decode(values: Map<String, String>): KitchenRouting {
        // Only a fully empty map gives the default. A non-empty map without "configured" decodes
        // as configured = false.
        if (values.isEmpty()) return KitchenRouting()

        // Splitting "" yields [""], so the blank filter turns a missing or empty list into no
        // printers.
        val printerIds = (values[PRINTERS] ?: "").split(SEPARATOR).filter { it.isNotBlank() }
        // An unknown transport name falls back to Network, and missing or non-numeric columns fall
        // back to DEFAULT_COLUMNS, so one bad field never fails the whole decode.
        val printers = printerIds.map { pid ->
            val transport = values["$PRINTER.$pid.transport"]
                ?.let { name -> runCatching { PrinterConnectionType.valueOf(name) }.getOrNull() }
                ?: PrinterConnectionType.Network
            KitchenPrinter(
                id = pid,
                label = values["$PRINTER.$pid.label"] ?: "",
                transport = transport,
                address = values["$PRINTER.$pid.address"] ?: "",
                columns = values["$PRINTER.$pid.columns"]?.toIntOrNull() ?: DEFAULT_COLUMNS,
            )
        }
        // Station values are checked against these ids so that a removed printer's stations decode
        // to None.
        val knownIds = printers.map { it.id }.toSet()

        val stations = values.entries
            .filter { it.key.startsWith("$STATION.") }
            .mapNotNull { (key, value) ->
                val kitchenId = key.removePrefix("$STATION.")
                    .let { runCatching { java.util.UUID.fromString(it) }.getOrNull() }
                    ?: return@mapNotNull null
                val dest = when {
                    // Blank is treated like "none", so an empty value prints nothing.
                    value.isBlank() || value == NONE -> KitchenDestination.None
                    value == "receipt" -> KitchenDestination.ReceiptPrinter
                    // A dangling printer id (printer removed) falls back to None.
                    value in knownIds -> KitchenDestination.Printer(value)
                    else -> KitchenDestination.None
                }
                kitchenId to dest
            }
            .toMap()

        // Any value other than "true" reads as false. Keys are not checked against knownIds, so
        // the "receipt" policy key is kept.
        val combine = values.entries
            .filter { it.key.startsWith("$COMBINE.") }
            .associate { it.key.removePrefix("$COMBINE.") to (it.value == "true") }

        val configured = values[CONFIGURED] == "true"
        // A malformed pin becomes null rather than throwing.
        val untagged = values[UNTAGGED]
            ?.let { runCatching { java.util.UUID.fromString(it) }.getOrNull() }

        return KitchenRouting(
            isConfigured = configured,
            printers = printers,
            byKitchenId = stations,
            combineByPrinter = combine,
            untaggedKitchenId = untagged,
        )
    }
}
